/*
 * launch registers a receiver for LoaderIntentService.ACTION_LOAD_COMPLETE that keeps the error
 * text, builds SplashActivity, runs the loader service it started and opens the MainActivity it
 * requested. It fills the splash, main and loadErr fields. The first test checks the splash, a
 * full load and the AppState that load fills. The second stops the server so every part of the
 * load fails, then checks the error list, the dialog on home, and that its reload button starts
 * the splash again.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorvozo.mobilecrmclient.bussinessobjects.Message;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import device.Device;
import shopserver.ShopServer;

/** SplashActivity → LoaderIntentService → MainActivity, and the failed load. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoadTest {
	private SplashActivity splash;
	private MainActivity main;
	/**
	 * Empty after a full load; otherwise each failed part adds its message and a newline.
	 */
	private String loadErr;

	@Test
	public void theSplashLoadsTheShopAndOpensHome() throws Exception {
		ShopServer server = ShopServer.start();
		AppState state = AppUtils._currAppState;
		// _genInfo is null when nothing has been loaded yet, so there is no logo to clear then.
		if (state._genInfo != null)
			state._genInfo._logo = null; // as before the first load: the splash shows the bundled logo
		launch();
		ImageView logo = (ImageView) splash.findViewById(AppUtils.getRes("id", "splash_logo_imageView"));
		// Robolectric records the resource a drawable was created from, which tells the bundled
		// logo apart from a downloaded one.
		assertEquals(AppUtils.getRes("drawable", "logo"), shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals("", loadErr);
		assertTrue(state.getLoadedOk());
		// The progress bar reaches 100 only when every part has loaded.
		assertEquals(100, ((ProgressBar) splash.findViewById(AppUtils.getRes("id", "splash_progressBar"))).getProgress());
		assertNotNull(main);
		// After the load, the server knows a customer under the id the app holds.
		assertNotNull(server.customers.get(state.getCustomerId()));
		assertEquals("Harbour Street Deli", state._genInfo._businessName);
		List<String> modules = new ArrayList<String>();
		for (Model m : state._models)
			modules.add(m._name);
		assertEquals("[About us, Catalogue, Sales, Coupons, Orders, Messages, Favourites, Categories, Website]", modules.toString());
		assertEquals(5, state.getCategories().length);
		assertTrue(state.getCategory(1)._children.containsKey(3));
		assertEquals(9, state.getItems().length); // 109 is blocked
		assertEquals("Colombia beans 250g", state.getItem(101)._name);
		assertEquals(2, state.getSales().length);
		assertEquals(104, state.getCoupon(301)._itemId);
		assertEquals(2, state._mainItems.length);
		boolean welcome = false;
		for (Message m : state._messages)
			welcome |= m._content.startsWith("Welcome to Harbour Street Deli!");
		assertTrue(welcome);
	}

	@Test
	public void withTheServerDownTheLoadListsItsErrorsAndHomeOffersAReload() throws Exception {
		// A full load runs first, so the state already has the shop's logo and data before the
		// server stops.
		App.start();
		App.server.stop();
		try {
			launch();
		} finally {
			// Restarts the server even if launch throws, so later tests find it running.
			ShopServer.start();
		}
		assertFalse(AppUtils._currAppState.getLoadedOk());
		// The splash shows the shop's logo (80 px), loaded before, in place of the bundled one (128 px).
		ImageView logo = (ImageView) splash.findViewById(AppUtils.getRes("id", "splash_logo_imageView"));
		assertEquals(80, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		StringBuilder expected = new StringBuilder();
		// Nine messages in load order, each followed by a newline, which shows that every part
		// failed and none was skipped.
		for (String name : new String[] {"gen_info_err_msg", "apear_err_msg", "permissions_err_msg", "modules_err_msg",
				"cat_err_msg", "items_err_msg", "coupons_err_msg", "sales_err_msg", "main_items_err_msg"})
			expected.append(string(name)).append('\n');
		assertEquals(expected.toString(), loadErr);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("load_error"), shadowOf(dialog).getTitle().toString());
		assertEquals(string("content_not_updated"), shadowOf(dialog).getMessage().toString());
		// The dialog's positive button is the reload; Device.idle lets home act on the click
		// before the next started activity is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Launches the splash, runs the loader it starts and opens the screen that LOAD_COMPLETE starts. */
	private void launch() throws Exception {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadErr = intent.getStringExtra(LoaderIntentService.EXTRA_LOAD_ERR_MSG);
			}
		}, new IntentFilter(LoaderIntentService.ACTION_LOAD_COMPLETE));
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Device.runStartedServices();
		main = (MainActivity) Device.openStartedActivity();
	}

	private static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(AppUtils.getRes("string", name));
	}
}
