/*
 * Tests the map screen behind the home screen's map icon and its two error paths. The first test
 * reads the markers and camera that MapActivity placed on the map fragment. The second zeroes the
 * shop's latitude in the stub server's document before the app starts, and the third clears the
 * app state's general info; both restore the old value in finally so later tests see the stock
 * data. Either case must show the location error toast, and no map may stay open.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import device.Device;
import shopserver.ShopServer;

/** The map from the home screen's map icon: the business and its branches, camera on the business. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Test
	public void theMapIconShowsTheBusinessAndItsBranches() throws Exception {
		MainActivity home = App.start();
		App.icon(home, "map").performClick();
		MapActivity map = (MapActivity) Device.openStartedActivity();

		GoogleMap shown = ((SupportMapFragment) map.getSupportFragmentManager()
				.findFragmentById(AppUtils.getRes("id", "map_fragment"))).getMap();
		assertEquals(3, shown.markers.size());
		assertAt(32.0853, 34.7818, shown.markers.get(0).position);
		assertAt(32.0543, 34.7516, shown.markers.get(1).position);
		assertAt(32.1663, 34.8433, shown.markers.get(2).position);
		// The camera is centred on the first marker's position with zoom 15.
		assertAt(32.0853, 34.7818, shown.camera.target);
		assertEquals(15f, shown.camera.zoom, 0f);
	}

	@Test
	public void withoutALocationTheMapIconGivesItsToast() throws Exception {
		Element latitude = (Element) ShopServer.start().shop.getElementsByTagName("Latitude").item(0);
		String was = latitude.getTextContent();
		// A latitude of "0" makes the app treat the location as absent; the value is changed
		// before App.start so the app loads it.
		latitude.setTextContent("0");
		try {
			MainActivity home = App.start();
			App.icon(home, "map").performClick();
			assertEquals(home.getString(AppUtils.getRes("string", "location_err_msg")), ShadowToast.getTextOfLatestToast());
			// Besides the toast, the icon must start no activity at all.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			latitude.setTextContent(was);
		}
	}

	@Test
	public void withoutGeneralInfoTheMapClosesWithItsToast() throws Exception {
		App.start();
		GeneralInfo info = AppUtils._currAppState._genInfo;
		AppUtils._currAppState._genInfo = null;
		try {
			// MapActivity is built directly because the home icon is not the path under test; with
			// no general info it must toast and finish itself during setup.
			MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
			assertEquals(map.getString(AppUtils.getRes("string", "location_err_msg")), ShadowToast.getTextOfLatestToast());
			assertTrue(map.isFinishing());
		} finally {
			AppUtils._currAppState._genInfo = info;
		}
	}

	private static void assertAt(double latitude, double longitude, LatLng position) {
		// A tolerance of 1e-9 compares the coordinates as exact values.
		assertEquals(latitude, position.latitude, 1e-9);
		assertEquals(longitude, position.longitude, 1e-9);
	}
}
