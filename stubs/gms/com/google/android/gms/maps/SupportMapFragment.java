/*
 * Plain stand-in for Google Maps' SupportMapFragment: a support Fragment with a plain view in
 * place of the map, and its GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(170, 211, 223));
		return view;
	}

	public final GoogleMap getMap()
	{
		// Never null here, unlike the real getMap before its map is ready.
		return map;
	}
}
