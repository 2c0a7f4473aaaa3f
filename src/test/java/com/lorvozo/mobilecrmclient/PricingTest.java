package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;

import com.lorvozo.mobilecrmclient.bussinessobjects.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coupon, else sale, else list price, as the shop server's data gives them. */
@RunWith(RobolectricTestRunner.class)
public class PricingTest {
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
		assertEquals(6.3, ItemUtils.getItemPrice(mug), 0.001);
		assertEquals(11.25, ItemUtils.getItemPrice(beans), 0.001);
		assertEquals("Price: 12.50, on sale: 11.25", ItemUtils.getItemPriceStr(beans));
	}

	@Test
	public void aCouponWinsOverTheSaleOfTheCategory() {
		// Item 104 (sub-category 4 of the sale's category) has coupon 301 at a fixed 8.00.
		Item espresso = state.getItem(104);
		assertEquals(8.0, ItemUtils.getItemPrice(espresso), 0.001);
		assertEquals("Price: 10.00, with coupon: 8.00", ItemUtils.getItemPriceStr(espresso));
	}
}
