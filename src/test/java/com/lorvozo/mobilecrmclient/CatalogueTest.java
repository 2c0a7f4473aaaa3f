/*
 * Drives the catalogue screens through their adapters. The navigator test seeds a favourite and an
 * order line, walks into Coffee and Beans and back while checking the gallery, the counts and the
 * mark icons on item cells, and then opens an item and checks the history. The categories-list
 * test drills down to a leaf, where the list gives way to the items, and then backs out again.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

/** The catalogue navigator (module 1) and the categories list (module 11), from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	private Activity screen;

	@Test
	public void navigatorWalksTheCategoriesMarksTheItemsAndOpensOne() throws Exception {
		MainActivity main = App.start();
		AppState state = AppUtils._currAppState;
		FavoriteItem favourite = new FavoriteItem();
		favourite._itemId = 101;
		// Seeding a favourite and two units of an item in the order before the screen opens lets
		// their cells show the favorites and order marks later.
		state.addFavoriteItem(favourite);
		state.addItemToOrder(103, 2);
		screen = App.openFromGrid(main, 1); // Catalogue
		// At the top level the gallery lists the root categories, and the previous-category button
		// is disabled because there is nothing above.
		assertEquals("[Coffee, Tea, Bakery]", names(App.view(screen, "category_gallery")));
		assertEquals("9 items", App.text(screen, "total_items_textView"));
		assertFalse(App.view(screen, "prev_cat_button").isEnabled());

		click(App.view(screen, "category_gallery"), "Coffee");
		assertEquals("Coffee", App.text(screen, "curr_view_textView"));
		// Inside Coffee the gallery switches to Coffee's children, while the list shows the five
		// items of Coffee's whole subtree.
		assertEquals("[Beans, Ground]", names(App.view(screen, "category_gallery")));
		assertEquals("5 items", App.text(screen, "total_items_textView"));
		AdapterView<?> items = App.view(screen, "items_listView");
		assertEquals("[Coffee mug, Colombia beans 250g, Ethiopia beans 250g, House blend ground 250g, Espresso ground 250g]", names(items));
		// marks lists the icons in slot order, so each expected list follows the cell's slot
		// order, not a ranking.
		assertEquals("[sales]", marks(items, 0));
		assertEquals("[favorites, sales]", marks(items, 1));
		assertEquals("[order, sales]", marks(items, 3));
		assertEquals("[coupon]", marks(items, 4));

		// Choosing a child leaves the gallery on the same sibling list, so only the title and the
		// count change.
		click(App.view(screen, "category_gallery"), "Beans");
		assertEquals("Beans", App.text(screen, "curr_view_textView"));
		assertEquals("[Beans, Ground]", names(App.view(screen, "category_gallery")));
		assertEquals("2 items", App.text(screen, "total_items_textView"));
		// The previous-category button returns to the parent, Coffee, and shows its subtree count
		// of five again.
		App.view(screen, "prev_cat_button").performClick();
		assertEquals("Coffee", App.text(screen, "curr_view_textView"));
		assertEquals("5 items", App.text(screen, "total_items_textView"));

		AppUtils._history.getItems();
		click(App.view(screen, "items_listView"), "Espresso ground 250g");
		// The item opens in ItemActivity with the Item itself serialized into the extra, and its
		// id, 104, becomes the only entry in the history.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(104, ((Item) opened.getSerializableExtra(ItemUtils.ITEM_EXTRA))._id);
		assertArrayEquals(new int[] {104}, AppUtils._history.getItems());
	}

	@Test
	public void categoriesListDrillsDownGoesBackAndShowsTheItemsOfALeaf() throws Exception {
		MainActivity main = App.start();
		// Module 11 is not in the grid, so it is opened from the overflow icon row.
		screen = App.openFromIcons(main, 11);
		assertEquals("Select a category", App.text(screen, "categories_items_title_name"));
		assertEquals("[Coffee, Tea, Bakery]", names(App.view(screen, "categories_listView")));

		click(App.view(screen, "categories_listView"), "Coffee");
		assertEquals("Coffee", App.text(screen, "categories_items_title_name"));
		// A category with children shows how many subcategories it has; a leaf shows its item
		// count instead, as below.
		assertEquals("2 subcategories", App.text(screen, "categories_items_title_quantity"));
		assertEquals("[Beans, Ground]", names(App.view(screen, "categories_listView")));

		click(App.view(screen, "categories_listView"), "Ground");
		Device.idle();
		assertEquals("Ground", App.text(screen, "categories_items_title_name"));
		assertEquals("2 items", App.text(screen, "categories_items_title_quantity"));
		// At a leaf the categories list is hidden and the items list takes its place.
		assertEquals(View.GONE, App.view(screen, "categories_listView").getVisibility());
		assertEquals("[House blend ground 250g, Espresso ground 250g]", names(App.view(screen, "items_listView")));

		// Back from a leaf shows the list again at the parent level, and a second back returns to
		// the root categories.
		App.view(screen, "categories_back_imageButton").performClick();
		Device.idle();
		assertEquals("Coffee", App.text(screen, "categories_items_title_name"));
		assertEquals(View.VISIBLE, App.view(screen, "categories_listView").getVisibility());
		assertEquals("[Beans, Ground]", names(App.view(screen, "categories_listView")));
		App.view(screen, "categories_back_imageButton").performClick();
		assertEquals("[Coffee, Tea, Bakery]", names(App.view(screen, "categories_listView")));
	}

	private static String name(Object o) {
		return o instanceof Category ? ((Category) o)._name : ((Item) o)._name;
	}

	private static String names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(name(list.getAdapter().getItem(i)));
		return names.toString();
	}

	/** Taps the row showing the given name, as the user would. */
	private static void click(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name(list.getAdapter().getItem(i)).equals(name)) {
				// The row view is built fresh from the adapter rather than taken from the list's
				// children, so rows that are not laid out can still be tapped. The item id comes
				// from the list, as it would for a real click.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				Device.idle();
				return;
			}
		throw new AssertionError(name + " is not listed");
	}

	/** The mark icons the item cell shows, by the drawable they were made from. */
	private static String marks(AdapterView<?> items, int position) {
		View cell = items.getAdapter().getView(position, null, items);
		List<String> marks = new ArrayList<String>();
		// Each cell has three mark slots, numbered 1 to 3 in their ids. A slot with no drawable,
		// or a drawable with no bitmap, is skipped.
		for (int i = 1; i <= 3; i++) {
			BitmapDrawable d = (BitmapDrawable) ((ImageView) cell.findViewById(AppUtils.getRes("id", "item_cell_icon_imageView" + i))).getDrawable();
			if (d != null && d.getBitmap() != null)
				marks.add(shadowOf(d.getBitmap()).getDescription().replaceAll(".*drawable/(\\w+).*", "$1"));
		}
		return marks.toString();
	}
}
