/*
 * Shows the business location and any branch locations as markers on a Google map. onCreate first
 * checks that Google Play services are available and that general info is loaded in the shared app
 * state. If either is missing it shows a toast and finishes; otherwise it styles the action bar,
 * takes the map from the layout's map fragment, adds one marker per location and centers the
 * camera on the main location. While the activity is resumed, a local broadcast receiver listens
 * for connection-check results and offers a reload dialog when the connection works but the app
 * data did not load.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.lorvozo.mobilecrmclient.bussinessobjects.Branch;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends ActionBarActivity {

	private GoogleMap _map;
	private Receiver _receiver;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		_receiver = new Receiver();
		setContentView(AppUtils.getRes("layout", "activity_map"));
		int errCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS ends the activity before the map fragment is touched; the
		// return is needed because finish() does not stop the rest of onCreate from running.
		if (errCode != ConnectionResult.SUCCESS)
		{
			AppUtils.showToast(this,
					getString(AppUtils.getRes("string", "map_google_play_err_msg")));
			finish();
			return;
		} else
		{
			// The markers and the action bar title need the name and coordinates from _genInfo, so
			// without it the activity closes the same way.
			if (AppUtils._currAppState._genInfo == null)
			{
				AppUtils.showToast(this,
						getString(AppUtils.getRes("string", "location_err_msg")));
				finish();
				return;
			}
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppState state = AppUtils._currAppState;
		state._appearence.setActionBar(getSupportActionBar(), getResources(), state._genInfo._businessName);
		// _map is only assigned here, so the fragment lookup happens once per instance; if getMap
		// yields null, the check below skips all markers and the camera move.
		if (_map == null)
		{
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(
							AppUtils.getRes("id", "map_fragment"));
			_map = mapFragment.getMap();
		}
		if (_map != null)
		{
			String title = AppUtils._currAppState._genInfo._businessName;
			// icon stays null, so addMarker draws the default marker for the main location and for
			// every branch.
			Bitmap icon = null;
			double defaultLat = AppUtils._currAppState._genInfo._latitude;
			double defaultLong = AppUtils._currAppState._genInfo._longitude;
			
			// add main marker
			addMarker(defaultLat, defaultLong, title, icon);

			// add extra branch markers
			Branch[] branches = AppUtils._currAppState._genInfo._branches;
			// With no branch array only the main marker is added.
			if (branches != null)
			{
				for (int i = 0; i < branches.length; i++)
				{
					addMarker(branches[i]._latitude, branches[i]._longitude,
							branches[i]._branchName, icon);
				}
			}

			// The camera is centered on the main location only, not on the branches, at zoom level
			// 15.
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat,
					defaultLong), 15);
			_map.moveCamera(update);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// don't show options menu
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerReceivers();
		MyApplication.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MyApplication.onPause();
		// Removes the receiver that onResume registered, so broadcasts are handled only while this
		// activity is in the foreground.
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
		mgr.unregisterReceiver(_receiver);
	}

	/**
	 * Decodes the logo bytes at half width and half height (inSampleSize 2); returns null when
	 * there is no general info or no logo bytes.
	 */
	private Bitmap getLogo()
	{
		GeneralInfo info = AppUtils._currAppState._genInfo;
		Bitmap b = null;
		if (info != null && info._logo != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			b = BitmapFactory.decodeByteArray(info._logo, 0,
					info._logo.length, options);
		}
		return b;
	}
	
	/**
	 * The marker gets a position and the name as its title. With a null icon the map's default
	 * marker is drawn.
	 */
	private void addMarker(double lat, double lg, String name, Bitmap icon)
	{
		LatLng pos = new LatLng(lat, lg);
		MarkerOptions mOpts = new MarkerOptions();
		mOpts.position(pos);
		mOpts.title(name);
		if (icon != null)
			mOpts.icon(BitmapDescriptorFactory.fromBitmap(icon));
		_map.addMarker(mOpts);
	}
	
	// receivers
	
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only connection-check results are handled; the result extra defaults to false, so a
			// broadcast without it never opens the dialog.
			if (intent.getAction().compareTo(CheckConnIntentService.ACTION_CONN_CHECKED) == 0) {
				boolean connectionSuc = intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
				// if connection is restored and data is not loaded, let user reload
				if (!AppUtils._currAppState.getLoadedOk() && connectionSuc) {
					String title = context.getString(AppUtils.getRes("string", "working_connection"));
					String msg = context.getString(AppUtils.getRes("string", "attempt_update_content"));
					AppUtils.showReloadDialog(MapActivity.this, title, msg);
				}
			}
		}
	}
	
	/**
	 * Called from each onResume with the same receiver instance, which the matching onPause
	 * unregisters.
	 */
	private void registerReceivers() {
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
		// connection checked Intent filter
		IntentFilter filter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
		mgr.registerReceiver(_receiver, filter);
	}
}
