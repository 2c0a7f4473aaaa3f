/*
 * Shows the favorites grid and rebuilds its adapter from the current app state whenever a
 * favorites-changed local broadcast arrives. The receiver is registered when the view is created
 * and unregistered when the view is destroyed. If a broadcast arrives while the fragment is not
 * attached or has no view, the rebuild is deferred through a pending flag that onResume consumes.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A simple {@link Fragment} subclass. Used to handle the gridview that 
 * holds the Favorites model. This is not the typical
 * ModelsFragment class since we set up the layout manually.
 */
public class FavoritesFragment extends ModelFragment {
	public static final String ID = "com.lorvozo.mobilecrmclient.FavoritesFragment";
	/**
	 * Action of the local broadcast that makes the fragment replace the grid's adapter.
	 */
	public static final String FAVORITES_CHANGED = "com.lorvozo.mobilecrmplatform.action.FAVORITES_CHANGED";
	
	/**
	 * Set when the grid must be rebuilt at the next onResume: after the view is first created, or
	 * after a change arrived while no view was available.
	 */
	private boolean _pendingUpdate = false;
	
	private Receiver _receiver = new Receiver();
	
	@Override
	public String getTagId() {
		return FavoritesFragment.ID;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(AppUtils.getRes("layout", "fragment_favorites"), container, false);
		registerReceivers();
		// The grid cannot be filled here because getView still returns null until this method
		// returns, so the first fill waits for onResume.
		_pendingUpdate = true;
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (_pendingUpdate) {
			setFavoritesAdaptor();
			_pendingUpdate = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.getActivity());
		// Unregisters from the same manager used in onCreateView, which ties the registration to
		// the view's lifetime.
		manager.unregisterReceiver(_receiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void registerReceivers() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.getActivity());
		IntentFilter filter = new IntentFilter(FavoritesFragment.FAVORITES_CHANGED);
		manager.registerReceiver(_receiver, filter);
	}
	
	private void setFavoritesAdaptor() {
		// A new adapter rereads all favorites from the app state, so any change is picked up by
		// replacing the adapter rather than updating it.
		FavoritesAdaptor adapter = new FavoritesAdaptor(this.getActivity());
		GridView view = (GridView)this.getView().findViewById(AppUtils.getRes("id", "favorites_gridView"));
		view.setAdapter(adapter);
	}
	
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo(FavoritesFragment.FAVORITES_CHANGED) == 0) {
				if (FavoritesFragment.this.isAdded() && FavoritesFragment.this.getView() != null) {
					setFavoritesAdaptor();
				} else {
					FavoritesFragment.this._pendingUpdate = true;
				}
			}
		}
	}
}
