/*
 * Opens the Sales module from the home grid at position 2 and checks that its grid shows two
 * sales. It clicks the one named "Breakfast pair" and checks SaleActivity's texts, the items its
 * adapter lists, and its three icon buttons by the drawable resource each was built from. name
 * reads a TextView by id inside one grid cell.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Item;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** Sales: the grid of the sales module and a sale's screen with its items and icons. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {
	@Test
	public void aSaleFromTheGridShowsItsDetailsItemsAndIcons() throws Exception {
		MainActivity home = App.start();
		Activity tabs = App.openFromGrid(home, 2);
		GridView sales = (GridView) tabs.findViewById(AppUtils.getRes("id", "sales_gridView"));
		assertEquals(2, sales.getChildCount());
		// The order of the two sales in the grid is not fixed, so the test finds the cell that
		// holds the pair and expects the other sale in the other cell.
		int pair = name(sales, 0, "sale_cell_name").equals("Breakfast pair") ? 0 : 1;
		assertEquals("Coffee week", name(sales, 1 - pair, "sale_cell_name"));
		// The id argument passed is the position, the same number as the second argument.
		sales.performItemClick(sales.getChildAt(pair), pair, pair);

		// Device.openStartedActivity creates the activity that the click asked to start.
		Activity sale = Device.openStartedActivity();
		assertEquals(SaleActivity.class, sale.getClass());
		assertEquals("Breakfast pair", App.text(sale, "sales_header_textView"));
		assertEquals("Green tea and croissants, 20% off.", App.text(sale, "sales_content_textView"));
		assertEquals("Until-15/01/2027", App.text(sale, "sales_todate_textView"));
		GridView items = (GridView) sale.findViewById(AppUtils.getRes("id", "items_listView"));
		HashSet<String> names = new HashSet<String>();
		// The adapter is read instead of the views, so every item counts even if not laid out; the
		// next check confirms that both cells were laid out.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			names.add(((Item) items.getAdapter().getItem(i))._name);
		assertEquals(new HashSet<String>(Arrays.asList("Green tea 100g", "Croissant")), names);
		assertEquals(2, items.getChildCount());

		ViewGroup icons = (ViewGroup) sale.findViewById(AppUtils.getRes("id", "icons_container"));
		String[] expected = { "favorites", "send_message", "facebook" };
		assertEquals(expected.length, icons.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			ImageButton icon = (ImageButton) icons.getChildAt(i);
			// Robolectric records the resource id each drawable was created from, so this checks
			// both which icon is shown and its place in the row.
			assertEquals(AppUtils.getRes("drawable", expected[i]), shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	private static String name(GridView grid, int position, String id) {
		return ((TextView) grid.getChildAt(position).findViewById(AppUtils.getRes("id", id))).getText().toString();
	}
}
