/*
 * Drives the app for the UI tests. start brings up the shop server and launches the app, customer
 * reads the server's record of this customer, and the other helpers look up views by id name and
 * tap grid cells or icon-row buttons. Each test calls start first, because it sets the server
 * field that customer reads. The tapping helpers only send the click; openFromGrid and
 * openFromIcons then let Device open whichever activity that click started.
 */
package com.lorvozo.mobilecrmclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;


import device.Device;
import shopserver.ShopServer;

/**
 * Starts the app as a device would, against the shop server from stubs/. The app keeps its state
 * in statics for the whole test run, so the customer's own data is cleared first.
 */
final class App {
	/**
	 * Set anew by each call to start, and read by customer and by the tests that edit or stop the
	 * shop server.
	 */
	static ShopServer server;

	/** Launches SplashActivity, runs the loader and returns the screen that LOAD_COMPLETE opened. */
	static MainActivity start() throws Exception {
		server = ShopServer.start();
		Device.preloadFrameworkDrawables();
		AppState state = AppUtils._currAppState;
		// The current order may be null, so its lines are cleared only when an order exists.
		if (state.getCurrentOrder() != null)
			state.getCurrentOrder()._orderedItems.clear();
		state._favoriteItems.clear();
		state._favoriteCoupons.clear();
		state._favoriteSales.clear();
		return (MainActivity) Device.launch(SplashActivity.class);
	}

	/** The server's record of this app's customer. */
	static ShopServer.Customer customer() {
		return server.customers.get(AppUtils._currAppState.getCustomerId());
	}

	/** The screen's view with the given id name. */
	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity screen, String id) {
		return (T) screen.findViewById(AppUtils.getRes("id", id));
	}

	/** The text of the screen's TextView with the given id name. */
	static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	/** Taps the module's cell in the home screen's grid. */
	static void tapInGrid(MainActivity home, int model) {
		GridView grid = view(home, "models_gridView");
		// Cells are found by the module id of the Model each adapter item holds, not by grid
		// position, so a different module order in the shop data still finds the right cell.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((Model) grid.getAdapter().getItem(i))._id == model) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				return;
			}
		throw new AssertionError("no module " + model + " in the grid");
	}

	/** Taps the module's cell in the home screen's grid and opens the screen it started. */
	static Activity openFromGrid(MainActivity home, int model) throws Exception {
		tapInGrid(home, model);
		return Device.openStartedActivity();
	}

	/** Taps the module's icon in the home screen's overflow row and opens the screen it started. */
	static Activity openFromIcons(MainActivity home, int model) throws Exception {
		icon(home, model).performClick();
		return Device.openStartedActivity();
	}

	/** The icon, in the screen's icon row, whose tag is the given module. */
	static View icon(Activity screen, int model) {
		ViewGroup icons = view(screen, "icons_container");
		for (int i = 0; i < icons.getChildCount(); i++)
			if (icons.getChildAt(i).getTag() instanceof Model && ((Model) icons.getChildAt(i).getTag())._id == model)
				return icons.getChildAt(i);
		throw new AssertionError("no icon for module " + model);
	}

	/** The icon, in the screen's icon row, whose default image is the named drawable. */
	static View icon(Activity screen, String drawable) {
		ViewGroup icons = view(screen, "icons_container");
		for (int i = 0; i < icons.getChildCount(); i++) {
			ImageButton button = (ImageButton) icons.getChildAt(i);
			// Compares the resource id that Robolectric's shadow records for the button's drawable
			// with the id the name resolves to.
			if (shadowOf(button.getDrawable()).getCreatedFromResId() == AppUtils.getRes("drawable", drawable))
				return button;
		}
		throw new AssertionError("no " + drawable + " icon");
	}
}
