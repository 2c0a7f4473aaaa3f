package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	@Test
	public void splashLoadsEverythingAndOpensHome() throws Exception {
		ShopServer.start();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Device.runStartedServices();
		Object main = Device.openStartedActivity();
		AppState state = AppUtils._currAppState;
		System.out.println("loaded " + state.getLoadedOk() + " models " + (state._models == null ? 0 : state._models.length));
		assertTrue(main instanceof MainActivity);
		assertTrue(state.getLoadedOk());
		assertEquals(9, state._models.length);
	}
}
