/*
 * Shows one image full screen: it decodes the bytes passed in the launching intent and letterboxes
 * them on a black background, and it reports resume and pause to MyApplication.
 */
package com.lorvozo.mobilecrmclient;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

/**
 * Shows one full image, whose bytes come in the extra BITMAP_EXTRA.
 */
public class ImageViewActivity extends FragmentActivity {
	public static final String BITMAP_EXTRA = "com.lorvozo.mobilecrmplatform.bitmap";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The bytes are decoded on every creation, including after a rotation, because nothing
		// here keeps the bitmap between instances.
		imageView.setImageBitmap(ImageCache.byteArrToBitmap(getIntent().getByteArrayExtra(BITMAP_EXTRA)));
		setContentView(imageView);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApplication.onPause();
	}
}
