/*
 * Robolectric tests that walk from the home screen into the catalogue and onto one item's screen,
 * then check its details, its full-size image viewer and the swipes to neighbouring items.
 * openItem starts the app and leaves the item activity in screen, so every test calls it before
 * reading views. One test counts the receivers LocalBroadcastManager holds for the items-changed
 * action while a second item activity is built and destroyed. Another orders through the quantity
 * dialog and reads the result back from the shared AppState. The favourites test adds an item, a
 * coupon and a sale from their own screens, then opens each from the favourites grid and removes
 * one with a long press.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** The item screen, opened from the catalogue, ordering from it, and favourites. */
@RunWith(RobolectricTestRunner.class)
public class ItemScreenTest {
	/**
	 * main is the home activity that openFromGrid and openFromIcons start from; screen is
	 * reassigned each time a test moves to another activity.
	 */
	private MainActivity main;
	private Activity screen;

	@Test
	public void itemScreenShowsTheItemItsImageFullSizeAndSwipesToItsNeighbours() throws Exception {
		openItem("Colombia beans 250g");
		assertEquals("Beans", App.text(screen, "item_category"));
		assertEquals("Medium roast, caramel notes.", App.text(screen, "item_description"));
		assertEquals("250g", App.text(screen, "item_size"));
		assertEquals(View.GONE, App.view(screen, "item_color").getVisibility());
		assertEquals("Price: 12.50, on sale: 11.25", App.text(screen, "item_price"));

		ListView images = (ListView) App.view(screen, "item_image_listView");
		ImageView first = (ImageView) images.getChildAt(0).findViewById(AppUtils.getRes("id", "image_imageView"));
		// The image loads asynchronously, so the test idles until the first row's ImageView holds
		// a real bitmap before clicking it; the extra checked below must carry the loaded image.
		Device.idleUntil(() -> first.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) first.getDrawable()).getBitmap() != null);
		images.performItemClick(images.getChildAt(0), 0, 0);
		Intent full = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), full.getComponent().getClassName());
		// The bytes passed to the viewer must equal the file the stub server serves for this
		// image, so the expected value is read from that same file on disk.
		byte[] served = Files.readAllBytes(new File("stubs/server/shop/images/21.png").toPath());
		assertArrayEquals(served, full.getByteArrayExtra("com.lorvozo.mobilecrmplatform.bitmap"));
		// The viewer is opened with the very intent the item screen started, and the first child
		// of its content view must show a decoded bitmap.
		ViewGroup viewer = (ViewGroup) Device.open(ImageViewActivity.class, full).findViewById(android.R.id.content);
		assertNotNull(((BitmapDrawable) ((ImageView) viewer.getChildAt(0)).getDrawable()).getBitmap());

		// With dx of -300 the page moves to Ethiopia beans 250g, and the price line follows it; a
		// swipe of +300 brings Colombia back.
		swipe(-300);
		assertEquals("Ethiopia beans 250g", App.text(screen, "item_name"));
		assertEquals("Price: 14.00, on sale: 12.60", App.text(screen, "item_price"));
		swipe(300);
		assertEquals("Colombia beans 250g", App.text(screen, "item_name"));
	}

	@Test
	public void aDestroyedItemScreenLetsGoOfItsReceiver() throws Exception {
		openItem("Colombia beans 250g");
		// This count already includes the receiver of the item screen opened through the
		// catalogue, so only the second activity's registration is measured.
		int receivers = itemsChangedReceivers();
		ActivityController<ItemActivity> item = Robolectric.buildActivity(ItemActivity.class, screen.getIntent()).setup();
		assertEquals(receivers + 1, itemsChangedReceivers());
		// Taking the controller through pause, stop and destroy must unregister the receiver that
		// setup added, bringing the count back to where it was.
		item.pause().stop().destroy();
		assertEquals(receivers, itemsChangedReceivers());
	}

	@Test
	public void theOrderIconPutsAQuantityInTheCurrentOrderAndZeroTakesItOut() throws Exception {
		openItem("Croissant");
		// The state object is held once; each order call below changes it through the dialog, and
		// the assertions read it back.
		AppState state = AppUtils._currAppState;
		order("3");
		assertEquals(3, state.getOrderedQuantity(107));
		assertEquals("Croissant - added to your order", ShadowToast.getTextOfLatestToast());
		// The stored final unit price is 2.0, the price that OrdersTest's total also counts for
		// item 107.
		assertEquals(2.0, state.getCurrentOrder()._orderedItems.get(107)._finalUnitPrice, 0.001);
		// A quantity that does not parse changes nothing, so the ordered quantity stays at 3.
		order("three");
		assertEquals(3, state.getOrderedQuantity(107));
		// Zero removes item 107 from the ordered items map altogether rather than keeping it with
		// a quantity of 0.
		order("0");
		assertNull(state.getCurrentOrder()._orderedItems.get(107));
	}

	@Test
	public void favouritesTakeAnItemACouponAndASaleOpenThemAndLetGoOnALongPress() throws Exception {
		openItem("Colombia beans 250g");
		// The icon at 10 is the favourites star; after the click it must be disabled.
		View star = App.icon(screen, 10);
		star.performClick();
		assertEquals("Colombia beans 250g - added to favorites", ShadowToast.getTextOfLatestToast());
		assertFalse(star.isEnabled());

		screen = App.openFromGrid(main, 6); // Coupons
		View progress = App.view(screen, "coupons_progressBar_background");
		// The coupon list is ready once its progress background turns invisible, so the loop below
		// sees the loaded coupons.
		Device.idleUntil(() -> progress.getVisibility() == View.INVISIBLE);
		AdapterView<?> coupons = (AdapterView<?>) App.view(screen, "coupons_list");
		for (int i = 0; i < coupons.getCount(); i++)
			if (name(coupons.getItemAtPosition(i)).equals("Tea time")) {
				// The row is built fresh from the adapter and its last icon button is clicked; for
				// this coupon that button adds it to favourites.
				ViewGroup buttons = (ViewGroup) coupons.getAdapter().getView(i, null, coupons).findViewById(AppUtils.getRes("id", "coupon_icons_container"));
				buttons.getChildAt(buttons.getChildCount() - 1).performClick();
			}
		assertEquals("Tea time - added to favorites", ShadowToast.getTextOfLatestToast());

		screen = App.openFromGrid(main, 2); // Sales
		tap((AdapterView<?>) App.view(screen, "sales_gridView"), "Coffee week");
		// Opens whatever activity the tap on the sales grid started, which is the sale's own
		// screen.
		screen = Device.openStartedActivity();
		App.icon(screen, 10).performClick();
		assertEquals("Coffee week - added to favorites", ShadowToast.getTextOfLatestToast());

		screen = App.openFromIcons(main, 10);
		AdapterView<?> favourites = (AdapterView<?>) App.view(screen, "favorites_gridView");
		// The three favourites keep the order they were added in (item, coupon, sale), and the
		// positions clicked below depend on that order.
		assertEquals(3, favourites.getCount());
		cell(favourites, 0).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(101, ((Item) opened.getSerializableExtra(ItemUtils.ITEM_EXTRA))._id);
		cell(favourites, 1).performClick();
		opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(DisplayModelActivity.class.getName(), opened.getComponent().getClassName());
		// An item opens with its Item extra, a coupon goes to DisplayModelActivity carrying the
		// Coupon, and a sale carries its Sale extra.
		assertEquals(302, ((Coupon) opened.getSerializableExtra(DisplayModelActivity.BUNDLE_FRAG_INIT_OBJ))._id);
		cell(favourites, 2).performClick();
		opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(201, ((Sale) opened.getSerializableExtra(SaleActivity.BUNDLE_SALE))._id);

		// A long press on the coupon cell removes it: the count drops to 2, the sale moves up to
		// position 1, and AppState no longer marks coupon 302 as a favourite.
		cell(favourites, 1).performLongClick();
		assertEquals(2, favourites.getCount());
		assertEquals("Coffee week", name(favourites.getItemAtPosition(1)));
		assertFalse(AppUtils._currAppState.couponIsFavorite(302));
	}

	/** The receivers that LocalBroadcastManager holds for ITEMS_CHANGED. */
	private int itemsChangedReceivers() throws Exception {
		// LocalBroadcastManager keeps its registrations in a private mActions map keyed by action
		// string, so it is read through reflection; a missing entry counts as zero receivers.
		Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		List<?> list = (List<?>) ((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(screen.getApplication()))).get("com.lorvozo.mobilecrmplatform.action.ITEMS_CHANGED");
		return list == null ? 0 : list.size();
	}

	private static View cell(AdapterView<?> grid, int position) {
		// Passing no convert view makes the adapter build a new cell, which works even for
		// positions the grid has not laid out.
		return grid.getAdapter().getView(position, null, grid);
	}

	/** Home, the catalogue tab, a tap on the item in the grid: the item screen. */
	private void openItem(String name) throws Exception {
		main = App.start();
		screen = App.openFromGrid(main, 1); // Catalogue
		tap((AdapterView<?>) App.view(screen, "items_listView"), name);
		// The item screen is the activity the tap started; the name check confirms that the right
		// item opened.
		screen = Device.openStartedActivity();
		assertEquals(name, App.text(screen, "item_name"));
	}

	private static void tap(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(name(list.getItemAtPosition(i)))) {
				// Clicks the first entry with a matching name, using its position as the id too,
				// then idles so the started activity is recorded; a name not in the list fails the
				// test.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Device.idle();
				return;
			}
		throw new AssertionError(name + " is not listed");
	}

	private static String name(Object o) {
		// Items are named by _name and sales by _saleHeader; anything else is cast to Coupon, so
		// an object of another type throws ClassCastException.
		return o instanceof Item ? ((Item) o)._name : o instanceof Sale ? ((Sale) o)._saleHeader : ((Coupon) o)._title;
	}

	/** Taps the order icon, types the quantity and taps OK. */
	private void order(String quantity) {
		// The icon at 5 is the order icon; its dialog is taken as the latest dialog once the click
		// has settled.
		App.icon(screen, 5).performClick();
		Device.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(AppUtils.getRes("id", "item_quantity_editText"))).setText(quantity);
		// The positive button submits the typed quantity, and the idle lets the toast and the
		// state change finish before the assertions.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** A horizontal fling over the page, delivered to its touch listener. */
	private void swipe(float dx) {
		// The touch listener sits on the root view of the item details fragment, so events are
		// handed straight to it instead of going through the window.
		View root = ((ItemActivity) screen).getSupportFragmentManager().findFragmentById(AppUtils.getRes("id", "item_details_fragment")).getView();
		View.OnTouchListener listener = shadowOf(root).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		// A leftward swipe starts at x 400 and a rightward one at 50, so both stay on screen: with
		// dx -300 the events run at 400, 250 and 100.
		float x = dx < 0 ? 400 : 50;
		// Down, a move halfway and up, 20 ms apart and all at y 300, make a 300 pixel fling over
		// 40 ms.
		listener.onTouch(root, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		listener.onTouch(root, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
		listener.onTouch(root, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 300, 0));
		Device.idle();
	}
}
