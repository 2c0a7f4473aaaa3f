/*
 * Starts the app, clicks the home screen's phone icon through App.icon and reads the next activity
 * the Robolectric application recorded. The second test first edits the shop server's PhoneNumber
 * element so the app loads a number with a plus sign and spaces, and restores the element in
 * finally so later tests load the original number.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import shopserver.ShopServer;

/** The home screen's phone icon dials the business; a number it cannot dial gives a toast. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	@Test
	public void thePhoneIconDialsTheBusinessDigits() throws Exception {
		MainActivity home = App.start();
		App.icon(home, "phone").performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial data carries the number as digits only.
		assertEquals("tel:035551234", dial.getDataString());
	}

	@Test
	public void aNumberWithOtherSignsGivesItsToast() throws Exception {
		// The server's shop document is edited before App.start, so the number the app loads is
		// the edited one.
		Element phone = (Element) ShopServer.start().shop.getElementsByTagName("PhoneNumber").item(0);
		String was = phone.getTextContent();
		phone.setTextContent("+972 3 555 1234");
		try {
			MainActivity home = App.start();
			App.icon(home, "phone").performClick();
			assertEquals(home.getString(AppUtils.getRes("string", "phone_num_err_msg")), ShadowToast.getTextOfLatestToast());
			// A rejected number starts no dial activity, only the toast.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			phone.setTextContent(was);
		}
	}
}
