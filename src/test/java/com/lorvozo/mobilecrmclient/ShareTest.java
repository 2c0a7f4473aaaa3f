package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** Sharing on Facebook: without the Facebook app (as here) each share gives the "cannot share" toast. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Test
	public void theHomeShareButtonWithoutFacebookGivesItsToast() throws Exception {
		MainActivity home = App.start();
		ViewGroup row = (ViewGroup) home.findViewById(AppUtils.getRes("id", "icons_background"));
		Button share = (Button) row.getChildAt(row.getChildCount() - 1);
		share.performClick();
		assertEquals(cannotShare(home), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSaleAndItemShareIconsWithoutFacebookGiveTheToast() throws Exception {
		MainActivity home = App.start();
		ModelContainerActivity sales = (ModelContainerActivity) App.openFromGrid(home, 2);
		GridView saleGrid = (GridView) sales.findViewById(AppUtils.getRes("id", "sales_gridView"));
		int pair = 0;
		while (((Sale) saleGrid.getAdapter().getItem(pair))._id != 202)
			pair++;
		saleGrid.performItemClick(saleGrid.getAdapter().getView(pair, null, saleGrid), pair, pair);
		SaleActivity sale = (SaleActivity) Device.openStartedActivity();
		int toasts = ShadowToast.shownToastCount();
		App.icon(sale, "facebook").performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(cannotShare(sale), ShadowToast.getTextOfLatestToast());

		GridView itemGrid = (GridView) sale.findViewById(AppUtils.getRes("id", "items_listView"));
		itemGrid.performItemClick(itemGrid.getAdapter().getView(0, null, itemGrid), 0, 0);
		ItemActivity item = (ItemActivity) Device.openStartedActivity();
		App.icon(item, "facebook").performClick();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(cannotShare(item), ShadowToast.getTextOfLatestToast());
	}

	private static String cannotShare(Context context) {
		return context.getString(AppUtils.getRes("string", "cannot_share_err_msg"));
	}
}
