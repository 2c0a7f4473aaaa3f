/*
 * Plain stand-in for Google Maps' MarkerOptions: a marker's position, title and icon.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	public LatLng position;
	public String title;
	public BitmapDescriptor icon;

	public MarkerOptions position(LatLng latLng)
	{
		position = latLng;
		return this;
	}

	public MarkerOptions title(String text)
	{
		title = text;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor)
	{
		icon = descriptor;
		return this;
	}
}
