package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void launchStartsTheLoaderAndShowsProgressAndLogo() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent started = shadowOf(splash).getNextStartedService();
		assertEquals(LoaderIntentService.class.getName(), started.getComponent().getClassName());
		ProgressBar bar = (ProgressBar) splash.findViewById(AppUtils.getRes("id", "splash_progressBar"));
		assertEquals(View.VISIBLE, bar.getVisibility());
		ImageView logo = (ImageView) splash.findViewById(AppUtils.getRes("id", "splash_logo_imageView"));
		assertNotNull(logo.getDrawable());
		assertEquals(AppUtils.getRes("drawable", "logo"), shadowOf(logo.getDrawable()).getCreatedFromResId());
	}
}
