/*
 * Simulates a load that failed while the server was down, then brings MainActivity back as if from
 * the background. It checks that the started CheckConnIntentService finds the server again and
 * shows a dialog whose positive button restarts loading through SplashActivity.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import device.Device;
import shopserver.ShopServer;

/** After a failed load, coming back to the app checks the connection and offers a reload. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckTest {
	@Test
	public void aWorkingConnectionAfterAFailedLoadOffersTheReload() throws Exception {
		App.start();
		App.server.stop();
		try {
			// The server is restarted in finally so that, whatever the failed call throws, the
			// later connection check finds it running.
			AppUtils._currAppState.getUpdates(); // the loader's call, with the server down
		} finally {
			ShopServer.start();
		}
		assertFalse(AppUtils._currAppState.getLoadedOk());

		// The app comes back from the background: no screen of it was visible, and going to the
		// background cleared the check flag.
		MyApplication._activityCounter = 0;
		CheckConnIntentService._loadChecked = false;
		Application app = RuntimeEnvironment.getApplication();
		Device.open(MainActivity.class, new Intent(app, MainActivity.class));
		// peek reads the queued service intent without removing it.
		Intent check = shadowOf(app).peekNextStartedService();
		assertEquals(CheckConnIntentService.class.getName(), check.getComponent().getClassName());
		Device.runStartedServices();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(AppUtils.getRes("string", "working_connection")), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(AppUtils.getRes("string", "attempt_update_content")), shadowOf(dialog).getMessage().toString());
		// Accepting the dialog starts SplashActivity, which runs the load again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
