/*
 * Opens the module container from the home grid and checks its action bar tabs and the fragments
 * behind them. Fragments are looked up in the support FragmentManager by class-name tags.
 * Selecting another tab must detach the shown fragment and attach the new one, and coming back
 * must reattach the same fragment instance rather than a new one.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** ModelContainerActivity shows one tab per module; a tab attaches its module's fragment. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTabsTest {
	@Test
	public void eachModuleHasATabThatAttachesItsFragment() throws Exception {
		MainActivity main = App.start();
		ModelContainerActivity container = (ModelContainerActivity) App.openFromGrid(main, 2); // Sales
		ActionBar bar = container.getSupportActionBar();
		// Six tabs, one per module, and the one opened from the grid is selected, at index 2.
		assertEquals(6, bar.getTabCount());
		assertEquals(2, bar.getSelectedNavigationIndex());
		// Tab names live in a custom view, so the label is read from its tab_name text view.
		TextView name = (TextView) bar.getTabAt(5).getCustomView().findViewById(AppUtils.getRes("id", "tab_name"));
		assertEquals("Messages", name.getText().toString());
		FragmentManager fragments = container.getSupportFragmentManager();
		Fragment sales = fragments.findFragmentByTag("com.lorvozo.mobilecrmclient.SalesListFragment");
		assertTrue(sales instanceof SalesListFragment && sales.isAdded() && !sales.isDetached());

		bar.getTabAt(3).select(); // Coupons
		Device.idle();
		Fragment coupons = fragments.findFragmentByTag("com.lorvozo.mobilecrmclient.CouponFragment");
		assertTrue(coupons instanceof CouponsFragment && coupons.isAdded() && !coupons.isDetached());
		// Switching tabs detaches the sales fragment rather than removing it, so it stays in the
		// manager.
		assertTrue(sales.isDetached());

		bar.getTabAt(2).select();
		Device.idle();
		assertFalse(sales.isDetached());
		// The tag still finds the same instance, showing that the sales tab reattached its
		// fragment instead of making a new one.
		assertEquals(sales, fragments.findFragmentByTag("com.lorvozo.mobilecrmclient.SalesListFragment"));
	}
}
