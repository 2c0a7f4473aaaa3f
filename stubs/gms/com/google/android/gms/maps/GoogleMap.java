/*
 * Plain stand-in for Google Maps' GoogleMap: no map is drawn; it keeps the markers and the camera
 * it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	public CameraUpdate camera;

	/**
	 * Returns nothing, unlike the real addMarker, which gives a Marker.
	 */
	public void addMarker(MarkerOptions options)
	{
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update;
	}
}
