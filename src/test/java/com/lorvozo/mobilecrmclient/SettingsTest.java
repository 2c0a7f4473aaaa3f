/*
 * Each test opens SettingsActivity from the home screen's settings icon, then works its fields and
 * buttons through helpers. send fills name, phone and e-mail and presses update, viewed takes the
 * next ACTION_VIEW intent's data, and text reads an app string by its resource name. The update
 * travels through a service that Device.runStartedServices runs, and App.customer shows what the
 * server received. Two tests change the server, stopping it or removing its PrivacyStr element,
 * and undo that in finally so later tests find it whole.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import device.Device;
import shopserver.ShopServer;

/** Settings from the home screen's settings icon: the customer's details, links and reload. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by openSettings, which every test calls first.
	 */
	private SettingsActivity settings;

	private void openSettings() throws Exception {
		App.icon(App.start(), "settings").performClick();
		settings = (SettingsActivity) Device.openStartedActivity();
	}

	@Test
	public void updatedDetailsReachTheServer() throws Exception {
		openSettings();
		send("Dana Levi", "054-1234567", "dana@mail.example");
		// The updating_info toast shows as soon as the button is pressed, before any service runs.
		assertEquals(text("updating_info"), ShadowToast.getTextOfLatestToast());
		Device.runStartedServices();
		assertEquals("Dana Levi", App.customer().name);
		assertEquals("054-1234567", App.customer().phone);
		assertEquals("dana@mail.example", App.customer().email);
		// After a successful update the latest toast still has the updating_info text, so no error
		// toast followed.
		assertEquals(text("updating_info"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUpdateTheServerDoesNotTakeGivesItsToast() throws Exception {
		openSettings();
		// The server stops only after settings has opened, so the screen's load succeeds and only
		// the update fails.
		App.server.stop();
		try {
			send("Dana Levi", "054-1234567", "dana@mail.example");
			Device.runStartedServices();
			assertEquals(text("update_info_err_msg"), ShadowToast.getTextOfLatestToast());
		} finally {
			// Starts the server again so later tests are not affected, even when an assertion
			// fails.
			ShopServer.start();
		}
	}

	@Test
	public void aBadEmailGivesItsToastAndSendsNothing() throws Exception {
		openSettings();
		send("Dana Levi", "054-1234567", "dana@mail");
		assertEquals(text("email_err_msg"), ShadowToast.getTextOfLatestToast());
		// The e-mail check happens before a service is started, so a bad address sends nothing at
		// all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void thePrivacyAndHelpLinksOpen() throws Exception {
		openSettings();
		settings.findViewById(AppUtils.getRes("id", "view_privacy_policy_button")).performClick();
		assertEquals("https://www.harbourdeli.example/privacy", viewed());
		settings.findViewById(AppUtils.getRes("id", "show_help_button")).performClick();
		assertEquals("https://www.harbourdeli.example/help?appGuid=5f0c2a51-6a4e-4c1b-9d2e-7b3f1a9c8e42", viewed());
	}

	@Test
	public void withoutAPrivacyLinkItsToastShows() throws Exception {
		Element privacy = (Element) ShopServer.start().shop.getElementsByTagName("PrivacyStr").item(0);
		// The parent and next sibling are kept so the element can go back in the same place.
		Node parent = privacy.getParentNode(), next = privacy.getNextSibling();
		parent.removeChild(privacy);
		try {
			openSettings();
			settings.findViewById(AppUtils.getRes("id", "view_privacy_policy_button")).performClick();
			assertEquals(text("no_link_err"), ShadowToast.getTextOfLatestToast());
			// A missing link starts no activity, only the toast.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			parent.insertBefore(privacy, next);
		}
	}

	@Test
	public void reloadGoesBackToTheSplashScreen() throws Exception {
		openSettings();
		settings.findViewById(AppUtils.getRes("id", "update_content_button")).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Reload starts SplashActivity again, which runs the whole load anew.
		assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
	}

	private void send(String name, String phone, String email) {
		((EditText) settings.findViewById(AppUtils.getRes("id", "name_editText"))).setText(name);
		((EditText) settings.findViewById(AppUtils.getRes("id", "telNum_editText"))).setText(phone);
		((EditText) settings.findViewById(AppUtils.getRes("id", "email_editText"))).setText(email);
		// The fields are filled before the click, so the update reads the new texts.
		settings.findViewById(AppUtils.getRes("id", "updateinfo_button")).performClick();
	}

	private String viewed() {
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	private String text(String name) {
		return settings.getString(AppUtils.getRes("string", name));
	}
}
