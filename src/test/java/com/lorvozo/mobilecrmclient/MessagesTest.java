/*
 * Tests the messages module: sending from the messages tab, the empty-text and missing-module
 * cases, and a reply that arrives while the tab is not shown. Each test starts the app and keeps
 * the stub server's live message list for the customer in onServer, so adding to it or reading its
 * last entry touches what the app fetches and sends. The static MessagesFragment._isPaused flag is
 * set back after each test. The missing-module case removes model 3 from AppState and restores it
 * in finally.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import shopserver.ShopServer;

/** Messages: the conversation, sending, and new messages while the tab is away. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private MainActivity home;
	/**
	 * This is the server's own list, not a copy, so messages the app sends appear in it and
	 * messages added to it are what the app fetches.
	 */
	private List<ShopServer.Message> onServer;

	@Before
	public void load() throws Exception {
		home = App.start();
		onServer = App.customer().messages;
	}

	@After
	public void leave() {
		// The flag is static, so it is set back after every test rather than left as the last test
		// left it.
		MessagesFragment._isPaused = true; // as when the user leaves the tab
	}

	@Test
	public void aSentMessageReachesTheServerAndShowsInTheList() throws Exception {
		Activity tabs = App.openFromGrid(home, 3);
		ListView list = (ListView) tabs.findViewById(AppUtils.getRes("id", "messages_list"));
		// The row count before sending; the new message must add exactly one row, at index shown.
		int shown = list.getAdapter().getCount();
		assertEquals("Harbour Street Deli", row(list, 0, "message_row_from_textView"));
		EditText text = (EditText) tabs.findViewById(AppUtils.getRes("id", "new_message_editText"));
		text.setText("Do you have oat milk?");
		tabs.findViewById(AppUtils.getRes("id", "send_message_button")).performClick();
		// The toast comes straight from the click, while the send finishes later, so the test
		// idles until the list grows by one row.
		assertEquals("Sending message...", ShadowToast.getTextOfLatestToast());
		Device.idleUntil(() -> list.getAdapter().getCount() == shown + 1);
		ShopServer.Message sent = onServer.get(onServer.size() - 1);
		assertEquals("Do you have oat milk?", sent.content);
		// The last message on the server is the one just sent, and it is not marked as from the
		// owner.
		assertFalse(sent.fromOwner);
		assertEquals("Do you have oat milk?", row(list, shown, "message_row_content_textView"));
		assertEquals("Me", row(list, shown, "message_row_from_textView"));
		// The input box is cleared after a successful send.
		assertEquals("", text.getText().toString());
	}

	@Test
	public void emptyTextSendsNothingAndTheDialogRefusesWithoutTheMessagesModule() throws Exception {
		Activity tabs = App.openFromGrid(home, 3);
		tabs.findViewById(AppUtils.getRes("id", "send_message_button")).performClick();
		// With the text box empty, the send button shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());

		ActionBarActivity sale = Device.open(SaleActivity.class,
				new Intent().putExtra(SaleActivity.BUNDLE_SALE, AppUtils._currAppState.getSale(202)));
		ViewGroup icons = (ViewGroup) sale.findViewById(AppUtils.getRes("id", "icons_container"));
		icons.getChildAt(1).performClick();
		Device.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) dialog.findViewById(AppUtils.getRes("id", "send_new_message_editText"));
		// The sale screen's second icon opens a send dialog prefilled with the sale's header;
		// emptying it and pressing OK must also show no toast.
		assertEquals("I'm interested in the sale: Breakfast pair", text.getText().toString());
		text.setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertNull(ShadowToast.getTextOfLatestToast());

		Model[] models = AppUtils._currAppState._models;
		// Without the model whose id is 3, the same icon must refuse with a toast instead of
		// showing the dialog; models is restored in finally.
		AppUtils._currAppState._models = Arrays.stream(models).filter(m -> m._id != 3).toArray(Model[]::new);
		try {
			// Clearing the recorded dialogs keeps the earlier send dialog from being taken for a
			// new one.
			ShadowAlertDialog.reset();
			icons.getChildAt(1).performClick();
			Device.idle();
			assertEquals("Messages are not available.", ShadowToast.getTextOfLatestToast());
			AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
			// The check passes when no dialog was made or the latest one is not showing.
			assertFalse(refused != null && refused.isShowing());
		} finally {
			AppUtils._currAppState._models = models;
		}
	}

	@Test
	public void aMessageWhileTheTabIsAwayGivesAToastAndShowsWhenItComesBack() throws Exception {
		ActionBarActivity tabs = (ActionBarActivity) App.openFromGrid(home, 3);
		// The messages tab is left first, so the reply arrives while the messages fragment is not
		// showing.
		tab(tabs, 4).select(); // another module's tab
		Device.idle();
		// The true flag marks the message as the owner's, so the list later names the sender as
		// the shop.
		onServer.add(new ShopServer.Message("Yes, from Monday.", System.currentTimeMillis(), true)); // the shop's reply

		// The update fetches the new message, and with the tab away it only toasts; the test idles
		// until that toast appears.
		BLUtils.updateMessages(new Handler()); // as on a push or a return to the app
		Device.idleUntil(() -> "You have a new message.".equals(ShadowToast.getTextOfLatestToast()));

		// Coming back to the messages tab must show the reply as the last row.
		tab(tabs, 3).select();
		Device.idle();
		ListView list = (ListView) tabs.findViewById(AppUtils.getRes("id", "messages_list"));
		int last = list.getAdapter().getCount() - 1;
		assertEquals("Yes, from Monday.", row(list, last, "message_row_content_textView"));
		assertEquals("Harbour Street Deli", row(list, last, "message_row_from_textView"));
	}

	private static ActionBar.Tab tab(ActionBarActivity tabs, int model) {
		ActionBar bar = tabs.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Tabs are found by the id of the Model in their tag, not by index; a module with no
			// tab fails the test.
			if (((Model) bar.getTabAt(i).getTag())._id == model)
				return bar.getTabAt(i);
		}
		throw new AssertionError("no tab for module " + model);
	}

	private static String row(ListView list, int position, String id) {
		// Builds a fresh row view from the adapter and reads the text of the view named by id.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(AppUtils.getRes("id", id))).getText().toString();
	}
}
