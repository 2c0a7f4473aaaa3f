/*
 * Tests the orders module from the home grid: the list, an order's screen, sending with the
 * customer's details, and removing an item with a long press. Each test starts the app and gives
 * AppState a fresh Customer. Items are added straight through AppState, then openCurrentOrder taps
 * the open row in the list to reach the order screen. Sends go through the details dialog from
 * sendDialog. The results are read from both AppState and the stub server's records for the
 * customer, and the coupon used here is taken off the server's used set afterwards.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import device.Device;

/** Orders: the list, an order's screen, sending it with the customer's details, removing an item. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	private MainActivity home;
	private AppState state;

	@Before
	public void load() throws Exception {
		home = App.start();
		state = AppUtils._currAppState;
		state._customer = new Customer(); // a customer who has not given details yet
	}

	@Test
	public void anOrderSentWithValidDetailsReachesTheServerAndTurnsSent() throws Exception {
		// The server's order count before the send; exactly one new order must follow.
		int sentBefore = App.customer().orders.size();
		state.addItemToOrder(104, 2); // coupon 301: 8.00 each
		state.addItemToOrder(107, 1); // sale 202: 2.00
		Activity order = openCurrentOrder();
		assertEquals("Status: Open", App.text(order, "status"));
		assertEquals("Items: 2", App.text(order, "total_items"));
		// Total 18.00 is 2 × 8.00 plus 1 × 2.00, while "Items: 2" counts the two different items,
		// not the 3 units.
		assertEquals("Total: 18.00", App.text(order, "total_price"));
		try {
			AlertDialog dialog = sendDialog(order, "Dana Levi", "03-555-7777", "dana@mail.example");
			// The address fields are optional extras filled after the three required ones; the
			// server receives them joined as city, street, house.
			field(dialog, "house_editText").setText("12");
			field(dialog, "street_editText").setText("Quay Road");
			field(dialog, "city_editText").setText("Jaffa");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.idleUntil(() -> "Your order has been sent.".equals(ShadowToast.getTextOfLatestToast()));
			// Runs the services that the successful send started before the server's records are
			// checked.
			Device.runStartedServices();

			assertEquals(sentBefore + 1, App.customer().orders.size());
			Element sent = App.customer().orders.get(sentBefore);
			assertEquals("Dana Levi", get(sent, "Name"));
			assertEquals("03-555-7777", get(sent, "PhoneNumber"));
			assertEquals("Jaffa Quay Road 12", get(sent, "Address")); // interface language 2: area code first
			assertEquals(2, sent.getElementsByTagNameNS("*", "OrderedItem").getLength());
			// After sending, coupon 301 is used on the server and gone from AppState, the current
			// order is gone, the email is stored on the server, and the screen shows the order as
			// sent with its address.
			assertTrue(App.customer().usedCoupons.contains(301));
			assertEquals("dana@mail.example", App.customer().email);
			assertNull(state.getCurrentOrder());
			assertNull(state.getCoupon(301));
			assertEquals("Status: Sent", App.text(order, "status"));
			assertEquals("Jaffa Quay Road 12", App.text(order, "order_address"));
			assertFalse(order.findViewById(AppUtils.getRes("id", "purchase_order_button")).isEnabled());
		} finally {
			// Coupon 301 is taken off the server's used set even on failure, so later tests can
			// apply it again.
			App.customer().usedCoupons.remove(301);
		}
	}

	@Test
	public void aMissingNameABadPhoneOrABadEmailGivesItsToastAndSendsNothing() throws Exception {
		int sentBefore = App.customer().orders.size();
		state.addItemToOrder(101, 1);
		Activity order = openCurrentOrder();
		// Each call leaves exactly one field invalid and expects that field's toast.
		refused(order, "", "03-555-7777", "dana@mail.example", "Please enter your name, phone number and email.");
		refused(order, "Dana", "03-555-777x", "dana@mail.example", "The phone number is not valid.");
		refused(order, "Dana", "03-555-7777", "dana@mail", "The email address is not valid.");
		assertEquals(sentBefore, App.customer().orders.size());
		// Three refusals leave the server unchanged, the order open with no name stored, and no
		// service started.
		assertTrue(state.getCurrentOrder()._open);
		assertNull(state.getCurrentOrder()._name);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void aLongPressRemovesAnItemFromTheOpenOrder() throws Exception {
		state.addItemToOrder(101, 1);
		state.addItemToOrder(102, 3);
		Activity order = openCurrentOrder();
		ListView items = (ListView) order.findViewById(AppUtils.getRes("id", "ordered_items_listView"));
		// The remove hint shows only while the order is still open.
		assertEquals(View.VISIBLE, order.findViewById(AppUtils.getRes("id", "remove_item_background")).getVisibility());
		View row = items.getChildAt(0);
		String removed = ((TextView) row.findViewById(AppUtils.getRes("id", "ordered_item_name"))).getText().toString();
		// performLongClick returns true only when a listener handled the long press.
		assertTrue(row.performLongClick());
		Device.idle();
		assertEquals("Items: 1", App.text(order, "total_items"));
		assertEquals(1, items.getAdapter().getCount());
		assertEquals(1, state.getCurrentOrder()._orderedItems.size());
		// The item left in the order is not the one named on the removed row.
		assertFalse(removed.equals(state.getCurrentOrder()._orderedItems.values().iterator().next()._name));
	}

	private static void refused(Activity order, String name, String phone, String email, String toast) {
		// Toasts are reset first, so the asserted toast comes from this attempt.
		ShadowToast.reset();
		sendDialog(order, name, phone, email).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// A refused send must leave the progress background hidden.
		assertEquals(View.INVISIBLE, order.findViewById(AppUtils.getRes("id", "open_order_progressBar_background")).getVisibility());
	}

	/** Opens the orders module from home and taps the current (open) order in its list. */
	private Activity openCurrentOrder() throws Exception {
		Activity tabs = App.openFromGrid(home, 5);
		ListView list = (ListView) tabs.findViewById(AppUtils.getRes("id", "orders_listView"));
		// Scans the laid-out rows for the one whose Order is open, checks that it reads Open, taps
		// it and returns the order activity; with no open row the test fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((Order) row.getTag())._open) {
				assertEquals("Open", ((TextView) row.findViewById(AppUtils.getRes("id", "status"))).getText().toString());
				row.performClick();
				return Device.openStartedActivity();
			}
		}
		throw new AssertionError("no open order in the list");
	}

	private static AlertDialog sendDialog(Activity order, String name, String phone, String email) {
		order.findViewById(AppUtils.getRes("id", "purchase_order_button")).performClick();
		Device.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog, "name_editText").setText(name);
		field(dialog, "telNum_editText").setText(phone);
		field(dialog, "email_editText").setText(email);
		return dialog;
	}

	private static EditText field(AlertDialog dialog, String id) {
		return (EditText) dialog.findViewById(AppUtils.getRes("id", id));
	}

	private static String get(Element order, String name) {
		// Returns the text of the first element with that local name in any namespace; a missing
		// tag makes item(0) null and throws NullPointerException.
		return order.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}
}
