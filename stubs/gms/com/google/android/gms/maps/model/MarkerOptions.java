/*
 * Plain stand-in for Google Maps' MarkerOptions: a marker's position and icon.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	public LatLng position;
	public BitmapDescriptor icon;

	public MarkerOptions position(LatLng latLng)
	{
		position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor)
	{
		icon = descriptor;
		return this;
	}
}
