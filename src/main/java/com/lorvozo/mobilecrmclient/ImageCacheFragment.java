/*
 * Keeps a single ImageCache in a headless fragment that asks to be retained, so the cache object
 * outlives activity recreation.
 */
package com.lorvozo.mobilecrmclient;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment without a view that holds the item screen's image cache. It is retained, so the
 * cache survives the activity being recreated.
 */
public class ImageCacheFragment extends Fragment {
	public ImageCache _imageCache = new ImageCache();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment, and the cache it holds, would be rebuilt with the activity.
		setRetainInstance(true);
	}
}
