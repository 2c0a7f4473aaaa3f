/*
 * Opens module 12 through App.openFromIcons on the home screen. It checks that the first view in
 * the DisplayModelActivity's fragment container is a WebView whose last loaded address, as
 * Robolectric records it, is the website the shop server gives.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The url module (12), reached from its overflow icon on the home screen, shows the business website. */
@RunWith(RobolectricTestRunner.class)
public class UrlModuleTest {
	@Test
	public void theWebsiteIconOpensTheBusinessWebsite() throws Exception {
		MainActivity home = App.start();
		DisplayModelActivity page = (DisplayModelActivity) App.openFromIcons(home, 12);

		ViewGroup container = (ViewGroup) page.findViewById(AppUtils.getRes("id", "model_fragment_container"));
		WebView web = (WebView) container.getChildAt(0);
		assertEquals("http://www.harbourdeli.example", shadowOf(web).getLastLoadedUrl());
	}
}
