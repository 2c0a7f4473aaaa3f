/*
 * Each test starts the app, takes the loaded AppState and reads prices through
 * ItemUtils.getItemPrice, a number, and getItemPriceStr, the shown text. Some tests change a
 * coupon, sale or item in the loaded state before pricing. The last test adds an order line,
 * because a coupon that a line of the current order uses no longer applies to a fresh look at its
 * item. The comments name the server data that each figure comes from.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coupon, else sale, else list price, as the shop server's data gives them; a fixed price over a percentage. */
@RunWith(RobolectricTestRunner.class)
public class PricingTest {
	/**
	 * Set by load before each test from AppUtils._currAppState, so the tests change that shared
	 * state directly.
	 */
	private AppState state;

	@Before
	public void load() throws Exception {
		App.start();
		state = AppUtils._currAppState;
	}

	@Test
	public void aCategorySaleReachesItsItemsAndTheItemsOfItsSubCategories() {
		// Sale 201 is 10% off category 1 (Coffee); item 110 is in it, item 101 in its sub-category 3.
		Item mug = state.getItem(110);
		Item beans = state.getItem(101);
		// Both prices are 10% below the list price: 7.00 gives 6.30 for the mug and 12.50 gives
		// 11.25 for the beans, and the text shows the list price first.
		assertEquals(6.3, ItemUtils.getItemPrice(mug), 0.001);
		assertEquals(11.25, ItemUtils.getItemPrice(beans), 0.001);
		assertEquals("Price: 12.50, on sale: 11.25", ItemUtils.getItemPriceStr(beans));
	}

	@Test
	public void aCouponWinsOverTheSaleOfTheCategory() {
		// Item 104 (sub-category 4 of the sale's category) has coupon 301 at a fixed 8.00.
		Item espresso = state.getItem(104);
		// The coupon's fixed 8.00 replaces the list price of 10.00 instead of the sale's 10%,
		// which would give 9.00.
		assertEquals(8.0, ItemUtils.getItemPrice(espresso), 0.001);
		assertEquals("Price: 10.00, with coupon: 8.00", ItemUtils.getItemPriceStr(espresso));
	}

	@Test
	public void withoutACouponTheItemsOwnSaleAppliesAndWithoutASaleTheListPrice() {
		// Sale 202 is 20% off items 105 and 107; item 108 has neither a coupon nor a sale.
		assertEquals("Price: 2.50, on sale: 2.00", ItemUtils.getItemPriceStr(state.getItem(107)));
		// Item 108 has nothing to apply, so its price is the list price of 4.80, and the text has
		// no second part.
		assertEquals(4.8, ItemUtils.getItemPrice(state.getItem(108)), 0.001);
		assertEquals("Price: 4.80", ItemUtils.getItemPriceStr(state.getItem(108)));
		// Item 105 also has the 15% coupon 302 of its category, which wins over the item's sale.
		assertEquals(5.1, ItemUtils.getItemPrice(state.getItem(105)), 0.001);
	}

	@Test
	public void anItemOfACategoryThatIsNotLoadedHasItsListPrice() {
		Item item = state.getItem(108); // no coupon, no sale
		// With a category id that is missing from the loaded categories, pricing still runs and
		// falls back to the list price.
		item._categoryId = 99;
		assertEquals("Price: 4.80", ItemUtils.getItemPriceStr(item));
	}

	@Test
	public void aFixedPriceWinsOverAPercentage() {
		// Coupon 301 keeps its fixed 8.00 even with a 50% discount set, because a fixed price is
		// used before any percentage.
		state.getCoupon(301)._discount = 50;
		// Sale 202's 20% would give 2.00 from 2.50; its fixed 1.50 is used instead.
		state.getSale(202)._price = 1.5;
		assertEquals(8.0, ItemUtils.getItemPrice(state.getItem(104)), 0.001);
		assertEquals(1.5, ItemUtils.getItemPrice(state.getItem(107)), 0.001);
	}

	@Test
	public void anUnpricedItemShowsWhatItsCouponOrSaleGivesOrNothing() {
		// A price of 0 marks an item as unpriced, so the text describes the coupon or sale itself,
		// or is null when neither applies.
		for (int id : new int[] {101, 104, 105, 108})
			state.getItem(id)._price = 0;
		assertEquals("Coupon price: 8.00", ItemUtils.getItemPriceStr(state.getItem(104)));
		assertEquals("Coupon discount: 15.0%", ItemUtils.getItemPriceStr(state.getItem(105)));
		assertEquals("Sale discount: 10.0%", ItemUtils.getItemPriceStr(state.getItem(101)));
		assertNull(ItemUtils.getItemPriceStr(state.getItem(108)));
		// With no list price a percentage has nothing to apply to, so the number is 0.
		assertEquals(0.0, ItemUtils.getItemPrice(state.getItem(105)), 0.001);
	}

	@Test
	public void aCouponUsedByALineOfTheCurrentOrderFallsBackToTheSaleButNotForThatLine() {
		// Adding the item makes an order line that takes coupon 301 at its fixed 8.00.
		state.addItemToOrder(104, 1);
		OrderedItem line = state.getCurrentOrder()._orderedItems.get(104);
		assertEquals(301, line._couponId);
		assertEquals(8.0, line._finalUnitPrice, 0.001);
		// Sale 201 (10% off Coffee) applies to a second look at item 104.
		assertEquals("Price: 10.00, on sale: 9.00", ItemUtils.getItemPriceStr(state.getItem(104)));
		// A new quantity replaces the line, which takes the coupon again.
		state.addItemToOrder(104, 2);
		// The replacing line is priced afresh, so the coupon goes back onto it at 8.00 instead of
		// the sale's 9.00.
		assertEquals(8.0, state.getCurrentOrder()._orderedItems.get(104)._finalUnitPrice, 0.001);
	}
}
