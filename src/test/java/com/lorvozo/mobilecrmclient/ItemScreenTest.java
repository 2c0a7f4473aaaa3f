package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** The item screen, opened from the catalogue, and ordering from it. */
@RunWith(RobolectricTestRunner.class)
public class ItemScreenTest {
	private ItemActivity screen;

	@Test
	public void itemScreenShowsTheItemItsImageFullSizeAndSwipesToItsNeighbours() throws Exception {
		openItem("Colombia beans 250g");
		assertEquals("Beans", text("item_category"));
		assertEquals("Medium roast, caramel notes.", text("item_description"));
		assertEquals("250g", text("item_size"));
		assertEquals(View.GONE, view("item_color").getVisibility());
		assertEquals("Price: 12.50, on sale: 11.25", text("item_price"));

		ListView images = (ListView) view("item_image_listView");
		ImageView first = (ImageView) images.getChildAt(0).findViewById(AppUtils.getRes("id", "image_imageView"));
		Device.idleUntil(() -> first.getDrawable() instanceof BitmapDrawable);
		images.performItemClick(images.getChildAt(0), 0, 0);
		Intent full = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), full.getComponent().getClassName());
		byte[] served = Files.readAllBytes(new File("stubs/server/shop/images/21.png").toPath());
		assertArrayEquals(served, full.getByteArrayExtra("com.lorvozo.mobilecrmplatform.bitmap"));

		swipe(-300);
		assertEquals("Ethiopia beans 250g", text("item_name"));
		assertEquals("Price: 14.00, on sale: 12.60", text("item_price"));
		swipe(300);
		assertEquals("Colombia beans 250g", text("item_name"));
	}

	@Test
	public void theOrderIconPutsAQuantityInTheCurrentOrderAndZeroTakesItOut() throws Exception {
		openItem("Croissant");
		AppState state = AppUtils._currAppState;
		order("3");
		assertEquals(3, state.getOrderedQuantity(107));
		assertEquals("Croissant - added to your order", ShadowToast.getTextOfLatestToast());
		assertEquals(2.0, state.getCurrentOrder()._orderedItems.get(107)._finalUnitPrice, 0.001);
		order("three");
		assertEquals(3, state.getOrderedQuantity(107));
		order("0");
		assertNull(state.getCurrentOrder()._orderedItems.get(107));
	}

	/** Home, the catalogue tab, a tap on the item in the grid: the item screen. */
	private void openItem(String name) throws Exception {
		MainActivity main = App.start();
		// Host gap: in an AppCompat activity (support TintResources) Robolectric builds the default
		// spinner's drawable with the system class loader and fails; one built first through the
		// application's resources is reused, as a device would build it.
		new ProgressBar(RuntimeEnvironment.getApplication());
		GridView modules = (GridView) main.findViewById(AppUtils.getRes("id", "models_gridView"));
		for (int i = 0; i < modules.getCount(); i++)
			if (((Model) modules.getItemAtPosition(i))._id == 1)
				modules.performItemClick(modules.getChildAt(i), i, i);
		GridView items = (GridView) Device.openStartedActivity().findViewById(AppUtils.getRes("id", "items_listView"));
		for (int i = 0; i < items.getCount(); i++)
			if (((Item) items.getItemAtPosition(i))._name.equals(name))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		screen = (ItemActivity) Device.openStartedActivity();
		assertEquals(name, text("item_name"));
	}

	/** Taps the order icon, types the quantity and taps OK. */
	private void order(String quantity) {
		ViewGroup icons = (ViewGroup) view("icons_container");
		for (int i = 0; i < icons.getChildCount(); i++)
			if (icons.getChildAt(i).getTag() instanceof Model && ((Model) icons.getChildAt(i).getTag())._id == 5)
				icons.getChildAt(i).performClick();
		Device.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(AppUtils.getRes("id", "item_quantity_editText"))).setText(quantity);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** A horizontal fling over the page, delivered to its touch listener. */
	private void swipe(float dx) {
		View root = screen.getSupportFragmentManager().findFragmentById(AppUtils.getRes("id", "item_details_fragment")).getView();
		View.OnTouchListener listener = shadowOf(root).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		float x = dx < 0 ? 400 : 50;
		listener.onTouch(root, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		listener.onTouch(root, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
		listener.onTouch(root, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 300, 0));
		Device.idle();
	}

	private View view(String id) {
		return screen.findViewById(AppUtils.getRes("id", id));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}
}
