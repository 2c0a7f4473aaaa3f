/*
 * Runs each share in two settings. Without the Facebook app, a share button or icon only shows the
 * cannot_share_err_msg toast. After FacebookApp.install, a click sends an intent that
 * FacebookApp.takeShare picks up for the asking screen. assertShare reads the protocol's method
 * arguments from that intent, and assertFailureGivesToast answers it with an error so the asking
 * screen shows share_err_msg. plainDevice uninstalls the app after each test so the next test
 * starts without it.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import device.FacebookApp;

/**
 * Sharing on Facebook: without the Facebook app each share gives the "cannot share" toast; with
 * the stand-in of stubs/host installed, each screen's share reaches it with the shop's data, and a
 * failed answer gives the error toast on the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Every share carries this same link, whether it comes from home, a sale or an item.
	 */
	private static final String LINK = "https://www.harbourdeli.example/share?appGuid=5f0c2a51-6a4e-4c1b-9d2e-7b3f1a9c8e42";

	@After
	public void plainDevice() {
		FacebookApp.uninstall();
	}

	@Test
	public void theHomeShareButtonWithoutFacebookGivesItsToast() throws Exception {
		MainActivity home = App.start();
		Button share = homeShareButton(home);
		share.performClick();
		assertEquals(cannotShare(home), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSaleAndItemShareIconsWithoutFacebookGiveTheToast() throws Exception {
		MainActivity home = App.start();
		SaleActivity sale = openBreakfastPair(home);
		// Counting toasts before and after shows that each click adds exactly one toast, not just
		// that the latest one has the right text.
		int toasts = ShadowToast.shownToastCount();
		App.icon(sale, "facebook").performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(cannotShare(sale), ShadowToast.getTextOfLatestToast());

		ItemActivity item = openFirstItem(sale);
		App.icon(item, "facebook").performClick();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(cannotShare(item), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theHomeShareReachesFacebookWithTheShopsDataAndOnlyAFailureGivesTheToast() throws Exception {
		MainActivity home = App.start();
		FacebookApp.install();
		Button share = homeShareButton(home);
		share.performClick();
		Intent given = FacebookApp.takeShare(home);
		assertShare(given, "Harbour Street Deli", "Coffee, tea and fresh bread since 1998.", AppUtils.buildImageUrl(1, true));
		// The bridge arguments carry the app's display name, which differs from the business name
		// in the title.
		assertEquals("Harbour Deli", given.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS).getString(NativeProtocol.BRIDGE_ARG_APP_NAME_STRING));
		int toasts = ShadowToast.shownToastCount();
		// Answering with no error type and no message is a success, so no toast may follow.
		FacebookApp.answer(home, given, null, null);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// A second click begins a new share, and that one is answered with a failure.
		share.performClick();
		assertFailureGivesToast(home);
	}

	@Test
	public void theSaleAndItemSharesReachFacebookWithTheirOwnData() throws Exception {
		MainActivity home = App.start();
		FacebookApp.install();
		SaleActivity sale = openBreakfastPair(home);
		App.icon(sale, "facebook").performClick();
		assertShare(FacebookApp.takeShare(sale), "Breakfast pair", "Green tea and croissants, 20% off.", AppUtils.buildImageUrl(32, true));
		App.icon(sale, "facebook").performClick();
		assertFailureGivesToast(sale);

		ItemActivity item = openFirstItem(sale);
		App.icon(item, "facebook").performClick();
		assertShare(FacebookApp.takeShare(item), "Green tea 100g", "Sencha leaves.", AppUtils.buildImageUrl(26, true));
		App.icon(item, "facebook").performClick();
		assertFailureGivesToast(item);
	}

	/** The Share button, last in the home screen's icon row. */
	private static Button homeShareButton(MainActivity home) {
		// Relies on the Share button being the last child of the icon row.
		ViewGroup row = App.view(home, "icons_background");
		return (Button) row.getChildAt(row.getChildCount() - 1);
	}

	/** Opens the sale "Breakfast pair" (202) from the Sales module. */
	private static SaleActivity openBreakfastPair(MainActivity home) throws Exception {
		ModelContainerActivity sales = (ModelContainerActivity) App.openFromGrid(home, 2);
		GridView saleGrid = App.view(sales, "sales_gridView");
		int pair = 0;
		// The sale is found by its id because the grid's order is not fixed.
		while (((Sale) saleGrid.getAdapter().getItem(pair))._id != 202)
			pair++;
		// The cell view is made by the adapter instead of taken from the grid, so the click works
		// whether or not the cell is laid out.
		saleGrid.performItemClick(saleGrid.getAdapter().getView(pair, null, saleGrid), pair, pair);
		return (SaleActivity) Device.openStartedActivity();
	}

	private static ItemActivity openFirstItem(SaleActivity sale) throws Exception {
		GridView itemGrid = App.view(sale, "items_listView");
		itemGrid.performItemClick(itemGrid.getAdapter().getView(0, null, itemGrid), 0, 0);
		return (ItemActivity) Device.openStartedActivity();
	}

	private static void assertShare(Intent given, String title, String subtitle, String image) {
		Bundle args = given.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
		assertEquals(LINK, args.getString(NativeProtocol.METHOD_ARGS_LINK));
		assertEquals(title, args.getString(NativeProtocol.METHOD_ARGS_TITLE));
		assertEquals(subtitle, args.getString(NativeProtocol.METHOD_ARGS_SUBTITLE));
		assertEquals(image, args.getString(NativeProtocol.METHOD_ARGS_IMAGE));
	}

	private static void assertFailureGivesToast(Activity asker) {
		int toasts = ShadowToast.shownToastCount();
		// An error type with a message marks the answer as failed, which the asking screen reports
		// with exactly one toast.
		FacebookApp.answer(asker, FacebookApp.takeShare(asker), "UnknownError", "The post failed.");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(asker.getString(AppUtils.getRes("string", "share_err_msg")), ShadowToast.getTextOfLatestToast());
	}

	private static String cannotShare(Context context) {
		return context.getString(AppUtils.getRes("string", "cannot_share_err_msg"));
	}
}
