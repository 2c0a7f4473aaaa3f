package com.lorvozo.mobilecrmclient;

import org.robolectric.Robolectric;

import device.Device;
import shopserver.ShopServer;

/**
 * Starts the app as a device would, against the shop server from stubs/. The app keeps its state
 * in statics for the whole test run, so the customer's own data is cleared first.
 */
final class App {
	static ShopServer server;

	/** Launches SplashActivity, runs the loader and returns the screen that LOAD_COMPLETE opened. */
	static MainActivity start() throws Exception {
		server = ShopServer.start();
		Device.preloadFrameworkDrawables();
		AppState state = AppUtils._currAppState;
		if (state.getCurrentOrder() != null)
			state.getCurrentOrder()._orderedItems.clear();
		state._favoriteItems.clear();
		state._favoriteCoupons.clear();
		state._favoriteSales.clear();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Device.runStartedServices();
		return (MainActivity) Device.openStartedActivity();
	}

	/** The server's record of this app's customer. */
	static ShopServer.Customer customer() {
		return server.customers.get(AppUtils._currAppState.getCustomerId());
	}
}
