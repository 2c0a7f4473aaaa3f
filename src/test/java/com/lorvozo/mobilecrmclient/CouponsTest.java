/*
 * Opens the coupons module, module 6, and checks the list against the server's set of coupons this
 * customer has used, which the tests change directly and restore in finally. refreshed waits for
 * the progress overlay to turn invisible, which marks the end of the refresh that opening the
 * module starts. titles and icons read the rows the list has laid out. Using a coupon goes through
 * a dialog that asks for the shop's code from general info.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** Coupons: the module refreshes them from the server, uses one with the shop's code, opens its category. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
	private MainActivity home;
	/**
	 * The server's live set of used coupon ids for this customer; adding an id to it acts as if
	 * the coupon was used elsewhere.
	 */
	private Set<Integer> used;

	@Before
	public void load() throws Exception {
		home = App.start();
		used = App.customer().usedCoupons;
	}

	@Test
	public void theModuleRefreshesTheCouponsFromTheServerWithProgress() throws Exception {
		used.add(301); // used meanwhile, as from another device
		try {
			Activity tabs;
			View progress;
			// Holding the lock on the customer record stalls the server's answer, so the bar can
			// be caught at 95 with the overlay still visible. The refresh finishes after the block
			// ends.
			synchronized (App.customer()) { // the server answers GetCupons once this is released
				tabs = App.openFromGrid(home, 6);
				progress = tabs.findViewById(AppUtils.getRes("id", "coupons_progressBar_background"));
				ProgressBar bar = (ProgressBar) tabs.findViewById(AppUtils.getRes("id", "coupons_progressBar"));
				Device.idleUntil(() -> bar.getProgress() == 95);
				assertEquals(View.VISIBLE, progress.getVisibility());
			}
			// Coupon 301 is missing after the refresh because the server now lists it as used.
			assertEquals(Arrays.asList("Tea time"), titles(refreshed(tabs)));
		} finally {
			used.remove(301);
		}
	}

	@Test
	public void theShopsCodeUsesTheCouponOnTheServerAndAWrongCodeDoesNot() throws Exception {
		ListView list = refreshed(App.openFromGrid(home, 6));
		try {
			icons(list, "Tea time").getChildAt(0).performClick();
			Device.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			EditText code = (EditText) dialog.findViewById(AppUtils.getRes("id", "use_coupon_code_editText"));
			// A wrong code is rejected with a toast, the dialog stays open, and the coupon stays
			// unused on the server.
			code.setText("0000");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.idle();
			assertEquals("The coupon code is wrong.", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
			assertFalse(used.contains(302));

			code.setText(Integer.toString(AppUtils._currAppState._genInfo._useCouponCode));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The test idles until the success toast appears, because using the coupon does not
			// finish within a single idle. The used coupon then leaves the list.
			Device.idleUntil(() -> "The coupon has been used.".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(used.contains(302));
			assertFalse(dialog.isShowing());
			assertEquals(Arrays.asList("Espresso for 8"), titles(list));
		} finally {
			used.remove(302);
		}
	}

	@Test
	public void aCouponTheServerNoLongerTakesStaysListed() throws Exception {
		ListView list = refreshed(App.openFromGrid(home, 6));
		// The coupon is marked used on the server after the list has loaded, so the app still
		// shows it but the server refuses it.
		used.add(302); // used meanwhile, as from another device
		try {
			icons(list, "Tea time").getChildAt(0).performClick();
			Device.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(AppUtils.getRes("id", "use_coupon_code_editText")))
					.setText(Integer.toString(AppUtils._currAppState._genInfo._useCouponCode));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.idleUntil(() -> "The coupon could not be used.".equals(ShadowToast.getTextOfLatestToast()));
			// After the refusal the list keeps both coupons.
			assertEquals(2, titles(list).size());
		} finally {
			used.remove(302);
		}
	}

	@Test
	public void theCategoryButtonOpensTheCatalogueAtThatCategory() throws Exception {
		ListView list = refreshed(App.openFromGrid(home, 6));
		// The second icon in the row opens the catalogue at the coupon's category, passed in the
		// intent as a serialized Category.
		icons(list, "Tea time").getChildAt(1).performClick();
		Activity catalogue = Device.openStartedActivity();
		assertEquals(DisplayModelActivity.class, catalogue.getClass());
		Category tea = (Category) catalogue.getIntent().getSerializableExtra(DisplayModelActivity.BUNDLE_FRAG_INIT_OBJ);
		assertEquals(2, tea._id);
		assertEquals("Tea", App.text(catalogue, "curr_view_textView"));
		GridView items = (GridView) catalogue.findViewById(AppUtils.getRes("id", "items_listView"));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			names.add(((Item) items.getAdapter().getItem(i))._name);
		// The names are sorted so that the grid's item order is not part of the check.
		names.sort(null);
		assertEquals(Arrays.asList("Earl Grey 100g", "Green tea 100g"), names);
	}

	/** The list once the refresh that opening the module started is over. */
	private static ListView refreshed(Activity tabs) throws Exception {
		View progress = tabs.findViewById(AppUtils.getRes("id", "coupons_progressBar_background"));
		// The overlay ends INVISIBLE, not GONE, so the wait compares against INVISIBLE.
		Device.idleUntil(() -> progress.getVisibility() == View.INVISIBLE);
		return (ListView) tabs.findViewById(AppUtils.getRes("id", "coupons_list"));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Only rows laid out as children are read, so coupons scrolled out of view would be
		// missed.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(AppUtils.getRes("id", "coupon_title_textView"))).getText().toString());
		return titles;
	}

	private static ViewGroup icons(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(AppUtils.getRes("id", "coupon_title_textView"))).getText().toString()))
				return (ViewGroup) row.findViewById(AppUtils.getRes("id", "coupon_icons_container"));
		}
		throw new AssertionError("no coupon " + title);
	}
}
