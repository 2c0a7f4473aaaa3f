/*
 * Checks the home screen built from the shop's appearance settings: which modules go to the grid
 * and which go to the overflow icon row, and what tapping a cell or an icon starts. It also checks
 * that one setting in the server data switches the grid to the list adapter while keeping the same
 * modules.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import shopserver.ShopServer;

/** The home screen's modules grid (or list), its overflow icons and where their clicks lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void theGridAndTheOverflowIconsOpenTheirModules() throws Exception {
		MainActivity main = App.start();
		GridView grid = (GridView) main.findViewById(AppUtils.getRes("id", "models_gridView"));
		ListAdapter cells = grid.getAdapter();
		assertTrue(cells instanceof ModelGridAdapter);
		// Six modules in the grid, as the appearance asks; the rest (10, 11, 12) are icons before map, phone and settings.
		assertEquals("[About us, Catalogue, Sales, Coupons, Orders, Messages]", names(cells));
		LinearLayout icons = (LinearLayout) main.findViewById(AppUtils.getRes("id", "icons_container"));
		assertEquals(6, icons.getChildCount());
		assertEquals(11, ((Model) icons.getChildAt(1).getTag())._id);

		App.tapInGrid(main, 2); // Sales, the third cell
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ModelContainerActivity.class.getName(), opened.getComponent().getClassName());
		// The tapped cell's position goes as an index together with the array of all six grid
		// modules, so the tabs screen receives both the set of modules and which one to show.
		assertEquals(2, opened.getIntExtra(ModelContainerActivity.BUNDLE_MODEL_INDEX, -1));
		assertEquals(6, ((Object[]) opened.getSerializableExtra(ModelContainerActivity.BUNDLE_MODEL_ARR)).length);

		DisplayModelActivity favourites = (DisplayModelActivity) App.openFromIcons(main, 10); // the first icon
		// The fragment is looked up by the tag string, which is the fragment class's full name.
		Fragment shown = favourites.getSupportFragmentManager().findFragmentByTag("com.lorvozo.mobilecrmclient.FavoritesFragment");
		assertTrue(shown instanceof FavoritesFragment);
	}

	@Test
	public void theAppearanceCanAskForAList() throws Exception {
		// The setting is edited in the server's data before App.start reads it, and it is set back
		// to false in finally so that later tests get the grid again.
		Node asList = ShopServer.start().shop.getElementsByTagName("ButtonListDiplayInEntrenceScreen").item(0);
		asList.setTextContent("true");
		try {
			GridView grid = (GridView) App.start().findViewById(AppUtils.getRes("id", "models_gridView"));
			assertTrue(grid.getAdapter() instanceof ModelListAdapter);
			assertEquals("[About us, Catalogue, Sales, Coupons, Orders, Messages]", names(grid.getAdapter()));
		} finally {
			asList.setTextContent("false");
		}
	}

	/** The names the cells show. */
	private static String names(ListAdapter cells) {
		StringBuilder names = new StringBuilder("[");
		for (int i = 0; i < cells.getCount(); i++) {
			// Each cell view is built fresh from the adapter, and the grid and list adapters use
			// different id names for the label.
			TextView name = (TextView) cells.getView(i, null, null).findViewById(AppUtils.getRes("id",
					cells instanceof ModelGridAdapter ? "model_grid_cell_name" : "model_list_cell_name"));
			names.append(i > 0 ? ", " : "").append(name.getText());
		}
		return names.append(']').toString();
	}
}
