/*
 * Starts the app and opens the Catalogue module from the home grid, building the container screen
 * by hand from the recorded intent. It clicks the first item in the item navigator fragment,
 * switches to the Sales tab and clicks the second sale. It then pauses that screen with
 * MyApplication._activityCounter at one, and waits until the server's customer record gains
 * entries. The test checks that the opened item and sale ids are among the new entries.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import device.Device;
import shopserver.ShopServer;

/** The items and sales the customer opened reach the server when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class VisitHistoryTest {
	@Test
	public void viewedItemsAndSalesReachTheServerInTheBackground() throws Exception {
		MainActivity main = App.start();
		ShopServer.Customer customer = App.customer();
		// Sizes taken first, so only entries added during this test are searched, whatever earlier
		// visits the record holds.
		int itemsBefore = customer.viewedItems.size();
		int salesBefore = customer.viewedSales.size();
		GridView modules = (GridView) main.findViewById(AppUtils.getRes("id", "models_gridView"));
		modules.performItemClick(null, 1, 1); // Catalogue
		Intent opened = shadowOf(main).getNextStartedActivity();
		// The started activity is only recorded as an intent, so the test builds it from that
		// intent and runs it through setup.
		ActivityController<ModelContainerActivity> screen = Robolectric.buildActivity(ModelContainerActivity.class, opened).setup();
		Device.idle();
		ModelContainerActivity container = screen.get();

		// Fragments are found by their tag, which is the fragment's class name.
		Fragment navigator = container.getSupportFragmentManager().findFragmentByTag("com.lorvozo.mobilecrmclient.ItemNavigatorFragment");
		GridView items = (GridView) navigator.getView().findViewById(AppUtils.getRes("id", "items_listView"));
		Item item = (Item) items.getAdapter().getItem(0);
		items.performItemClick(null, 0, 0);

		// Tab 2 is Sales; Device.idle lets its fragment be created before it is looked up.
		container.getSupportActionBar().getTabAt(2).select(); // Sales
		Device.idle();
		Fragment salesList = container.getSupportFragmentManager().findFragmentByTag("com.lorvozo.mobilecrmclient.SalesListFragment");
		GridView sales = (GridView) salesList.getView().findViewById(AppUtils.getRes("id", "sales_gridView"));
		Sale sale = (Sale) sales.getAdapter().getItem(1);
		sales.performItemClick(null, 1, 1);

		// Home: this screen, the only one of the app still visible (the host leaves the earlier
		// ones resumed), pauses, and no screen resumes within 3 s.
		MyApplication._activityCounter = 1;
		screen.pause();
		// The report is sent some time after the pause, so the test waits; sales are checked last
		// because they are sent with or after the items.
		Device.idleUntil(() -> customer.viewedSales.size() > salesBefore);
		assertTrue(customer.viewedItems.subList(itemsBefore, customer.viewedItems.size()).contains(item._id));
		assertTrue(customer.viewedSales.subList(salesBefore, customer.viewedSales.size()).contains(sale._id));
	}
}
