/*
 * Tests the guards around sending an order and how open and sent orders are shown afterwards.
 * Every test starts the app and gives AppState a fresh Customer, so the send dialog starts with no
 * stored details. Orders are keyed by their _date, which both ItemUtils.openOrder and
 * AppState.openOrder take. The failure test stops the stub server mid-send and restarts it in
 * finally. The list test waits for the server-side status to arrive before it checks the rows.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import shopserver.ShopServer;

/** The rules that sending an order rests on, and how open and sent orders show. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
	private AppState state;

	@Before
	public void load() throws Exception {
		App.start();
		state = AppUtils._currAppState;
		state._customer = new Customer();
	}

	@Test
	public void noOrderAnEmptyOrderAndASentOrderAreNotSent() throws Exception {
		// The server's order count is taken first, so the only growth checked is the single send
		// made here.
		int sentBefore = App.customer().orders.size();
		// A date that matches no order is refused with its toast.
		assertFalse(ItemUtils.openOrder(1L));
		assertEquals("There is no order to send.", ShadowToast.getTextOfLatestToast());

		state.addItemToOrder(101, 1);
		// Adding one unit and then zero of the same item leaves an order that exists but is empty;
		// both openOrder calls refuse it.
		state.addItemToOrder(101, 0);
		long date = state.getCurrentOrder()._date;
		assertFalse(ItemUtils.openOrder(date));
		assertEquals("Your order is empty.", ShadowToast.getTextOfLatestToast());
		assertFalse(state.openOrder(date));

		state.addItemToOrder(101, 1);
		// With one item, AppState.openOrder sends the order and returns true; the order is then
		// closed, a second attempt is refused with its toast, and the server gains exactly one
		// order.
		assertTrue(state.openOrder(date));
		assertFalse(state.getOrder(date)._open);
		assertFalse(ItemUtils.openOrder(date));
		assertEquals("This order has already been sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(sentBefore + 1, App.customer().orders.size());
	}

	@Test
	public void anOrderTheServerDoesNotTakeStaysOpenAndKeepsItsCoupon() throws Exception {
		state.addItemToOrder(104, 1);
		Activity order = openOrder(state.getCurrentOrder()._date);
		AlertDialog dialog = sendDialog(order);
		// The server is stopped before OK is pressed so that the send fails; finally restarts it
		// for later tests.
		App.server.stop();
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.idleUntil(() -> "The order could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			ShopServer.start();
		}
		// After the failed send the order stays open, coupon 301 stays in AppState and is not used
		// on the server, and the screen is back to its ready state: status open, button enabled,
		// progress hidden.
		assertTrue(state.getCurrentOrder()._open);
		assertNotNull(state.getCoupon(301));
		assertFalse(App.customer().usedCoupons.contains(301));
		assertEquals("Status: Open", App.text(order, "status"));
		assertTrue(order.findViewById(AppUtils.getRes("id", "purchase_order_button")).isEnabled());
		assertEquals(View.INVISIBLE, order.findViewById(AppUtils.getRes("id", "open_order_progressBar_background")).getVisibility());
	}

	@Test
	public void aSentOrderShowsSentWithTheServersStatusAndKeepsItsItems() throws Exception {
		state.addItemToOrder(101, 1);
		long sentDate = state.getCurrentOrder()._date;
		assertTrue(state.openOrder(sentDate));
		// The short sleep keeps the new order's _date apart from the sent order's, since the rows
		// below are found by date.
		Thread.sleep(2);
		// Adding after the send starts a new current order rather than adding to the sent one.
		state.addItemToOrder(102, 1);

		Activity tabs = Device.open(ModelContainerActivity.class, new Intent()
				.putExtra(ModelContainerActivity.BUNDLE_MODEL_ARR, new Object[] { BLUtils.getModel(5) }));
		ListView list = (ListView) tabs.findViewById(AppUtils.getRes("id", "orders_listView"));
		// bo_status comes from the server and arrives later, so the test idles until the sent row
		// reads Received; the open order reads Not sent yet.
		Device.idleUntil(() -> "Received".equals(rowText(list, sentDate, "bo_status")));
		assertEquals("Sent", rowText(list, sentDate, "status"));
		assertEquals("Open", rowText(list, state.getCurrentOrder()._date, "status"));
		assertEquals("Not sent yet", rowText(list, state.getCurrentOrder()._date, "bo_status"));

		Activity order = openOrder(sentDate);
		assertEquals("Status: Sent", App.text(order, "status"));
		// A sent order's screen disables sending, hides the remove hint, and refuses a long-press
		// removal with a toast, so its one item stays.
		assertFalse(order.findViewById(AppUtils.getRes("id", "purchase_order_button")).isEnabled());
		assertEquals(View.INVISIBLE, order.findViewById(AppUtils.getRes("id", "remove_item_background")).getVisibility());
		ListView items = (ListView) order.findViewById(AppUtils.getRes("id", "ordered_items_listView"));
		items.getChildAt(0).performLongClick();
		assertEquals("Items can only be removed from the current order.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, state.getOrder(sentDate)._orderedItems.size());
	}

	private static String rowText(ListView list, long date, String id) {
		// Only laid-out rows are scanned, each matched by the Order in its tag; null when no row
		// has the date, which lets idleUntil keep waiting.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((Order) row.getTag())._date == date)
				return ((TextView) row.findViewById(AppUtils.getRes("id", id))).getText().toString();
		}
		return null;
	}

	private static Activity openOrder(long date) {
		// The order screen finds its order by the date passed in this extra.
		return Device.open(OrderActivity.class, new Intent().putExtra("com.lorvozo.mobilecrmplatform.bundle.ORDER_BUNDLE", date));
	}

	private static AlertDialog sendDialog(Activity order) {
		// The three details filled in here are the same ones OrdersTest sends successfully, so
		// only the server decides the outcome.
		order.findViewById(AppUtils.getRes("id", "purchase_order_button")).performClick();
		Device.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(AppUtils.getRes("id", "name_editText"))).setText("Dana Levi");
		((EditText) dialog.findViewById(AppUtils.getRes("id", "telNum_editText"))).setText("03-555-7777");
		((EditText) dialog.findViewById(AppUtils.getRes("id", "email_editText"))).setText("dana@mail.example");
		return dialog;
	}
}
