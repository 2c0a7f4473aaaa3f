/*
 * Checks ItemUtils' category walks and the links AppState builds, using the data the app loaded in
 * load. Two tests change the shop server's XML and call getUpdates so the app reloads from it,
 * taking an empty result as success. They restore the XML in finally so that later tests see the
 * shop unchanged.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteCoupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The category tree walks of ItemUtils and the links AppState keeps as it adds and removes. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTreeTest {
	private AppState state;

	@Before
	public void load() throws Exception {
		App.start();
		state = AppUtils._currAppState;
	}

	@Test
	public void walksFindTopLevelSiblingsChildrenParentSiblingsAndTheItemsOfASubtree() {
		Category[] cats = state.getCategories();
		Category coffee = state.getCategory(1), beans = state.getCategory(3);
		// Top-level categories are the ones without a parent, and a top category's siblings are
		// the whole top level. A category without children gets null from getCatChildren, not an
		// empty array.
		assertEquals("[1, 2, 5]", ids(ItemUtils.getParentlessCats(cats)));
		assertEquals("[3, 4]", ids(ItemUtils.getCatSiblings(beans, cats)));
		assertEquals("[1, 2, 5]", ids(ItemUtils.getCatSiblings(coffee, cats)));
		assertEquals("[3, 4]", ids(ItemUtils.getCatChildren(coffee)));
		assertNull(ItemUtils.getCatChildren(beans));
		// For a top category, which has no parent, getParentSiblings also gives the top level.
		assertEquals("[1, 2, 5]", ids(ItemUtils.getParentSiblings(beans, cats)));
		assertEquals("[1, 2, 5]", ids(ItemUtils.getParentSiblings(coffee, cats)));
		// Items are gathered from the category and all of its descendants, so Coffee's five items
		// include those of Beans and Ground.
		assertEquals("[101, 102, 103, 104, 110]", ids(ItemUtils.getItemsWithCat(coffee)));
		assertEquals("[107, 108]", ids(ItemUtils.getItemsWithCat(state.getCategory(5))));
	}

	@Test
	public void nextAndPreviousItemWrapAroundTheirCategory() throws Exception {
		// A copy of the first item, renumbered 111, is appended to the server's Items so that its
		// category gets a last item distinct from the first.
		Element items = first(App.server.shop, "Items");
		Element extra = (Element) first(items, "Item").cloneNode(true);
		first(extra, "Id").setTextContent("111");
		items.appendChild(extra);
		try {
			assertEquals("", state.getUpdates());
			Item first = state.getItem(101), last = state.getItem(111);
			// Navigation wraps around: after the last item comes 101, and before the first comes
			// 111. Item 110 is alone in its category, so it wraps to itself.
			assertEquals(102, ItemUtils.getNextItem(first)._id);
			assertEquals(101, ItemUtils.getNextItem(last)._id);
			assertEquals(111, ItemUtils.getPreviousItem(first)._id);
			assertEquals(102, ItemUtils.getPreviousItem(last)._id);
			assertEquals(110, ItemUtils.getNextItem(state.getItem(110))._id);
		} finally {
			items.removeChild(extra);
		}
	}

	@Test
	public void theLoadLinksCategoriesItemsSalesAndCouponsAndLeavesOutABlockedItem() {
		// Item 109 is absent after the load, and category 5 holds only 107 and 108. The TreeSet
		// sorts the map keys so the string is stable.
		assertNull(state.getItem(109));
		assertEquals("[107, 108]", new TreeSet<Integer>(state.getCategory(5)._itemIds.keySet()).toString());
		assertEquals(201, state.getCategory(1)._saleId);
		assertEquals(202, state.getItem(105)._saleId);
		assertEquals(202, state.getItem(107)._saleId);
		assertEquals(302, state.getCategory(2)._couponId);
		assertEquals(301, state.getItem(104)._couponId);
	}

	@Test
	public void aCategoryGoneFromTheShopTakesItsItemsCouponSaleLinksFavouritesAndOrderLines() throws Exception {
		FavoriteItem tea = new FavoriteItem();
		tea._itemId = 105;
		state.addFavoriteItem(tea);
		FavoriteCoupon teaTime = new FavoriteCoupon();
		teaTime._couponId = 302;
		state.addFavoriteCoupon(teaTime);
		state.addItemToOrder(106, 1);
		state.addItemToOrder(108, 1);
		Element categories = first(App.server.shop, "Categories");
		// The second Category element is removed, and its next sibling is remembered so that
		// finally can put the element back in the same place.
		Element category = (Element) categories.getElementsByTagName("Category").item(1);
		Node next = category.getNextSibling();
		categories.removeChild(category);
		try {
			// After the reload, category 2 takes its items 105 and 106 with it, along with coupon
			// 302, the favourites on them and the order line for 106. Sale 202 stays because item
			// 107 still uses it.
			assertEquals("", state.getUpdates());
			assertNull(state.getCategory(2));
			assertNull(state.getItem(105));
			assertNull(state.getItem(106));
			assertNull(state.getCoupon(302));
			assertFalse(state.itemIsFavorite(105));
			assertFalse(state.couponIsFavorite(302));
			assertEquals("[108]", state.getCurrentOrder()._orderedItems.keySet().toString());
			assertEquals(202, state.getItem(107)._saleId);
			assertTrue(state.getSale(202) != null);
		} finally {
			categories.insertBefore(category, next);
		}
	}

	private static Element first(Element parent, String name) {
		return (Element) parent.getElementsByTagName(name).item(0);
	}

	private static String ids(Object[] objects) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Object o : objects)
			ids.add(o instanceof Category ? ((Category) o)._id : ((Item) o)._id);
		return ids.toString();
	}
}
