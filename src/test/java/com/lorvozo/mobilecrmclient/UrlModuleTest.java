package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** The url module (12), reached from its overflow icon on the home screen, shows the business website. */
@RunWith(RobolectricTestRunner.class)
public class UrlModuleTest {
	@Test
	public void theWebsiteIconOpensTheBusinessWebsite() throws Exception {
		MainActivity home = App.start();
		ViewGroup icons = (ViewGroup) home.findViewById(AppUtils.getRes("id", "icons_container"));
		View website = null;
		for (int i = 0; i < icons.getChildCount(); i++)
			if (icons.getChildAt(i).getTag() instanceof Model && ((Model) icons.getChildAt(i).getTag())._id == 12)
				website = icons.getChildAt(i);
		website.performClick();
		DisplayModelActivity page = (DisplayModelActivity) Device.openStartedActivity();

		ViewGroup container = (ViewGroup) page.findViewById(AppUtils.getRes("id", "model_fragment_container"));
		WebView web = (WebView) container.getChildAt(0);
		assertEquals("http://www.harbourdeli.example", shadowOf(web).getLastLoadedUrl());
	}
}
