/*
 * Chat tab that shows the conversation held in the shared app state and lets the user send a new
 * message. onCreateView styles the list, the input area and the send button from the shared
 * appearance and sets a model background image. onResume registers a local receiver for
 * new-message broadcasts and redraws the list; onPause unregisters it. Sending passes the text and
 * a Handler to BLUtils and shows a toast, while the input box is cleared only when a new-message
 * broadcast arrives. The static _isPaused flag records whether an instance is currently between
 * onResume and onPause.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Message;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.util.ArrayList;
import java.util.Arrays;

public class MessagesFragment extends ModelFragment implements
		View.OnClickListener {
	public static final String ID = "com.lorvozo.mobilecrmclient.MessagesFragment";

	/**
	 * Bundle key under which onSaveInstanceState stores the currently shown messages as an array.
	 */
	private static final String BUNDLE_MESSAGES = "com.lorvozo.mobilecrmplatform.messages";

	/**
	 * Static, so one value is shared by all instances and can be read without a fragment
	 * reference; it is true until the first onResume.
	 */
	public static boolean _isPaused = true;
	/**
	 * Holds the last non-null array that was displayed; it starts empty so that saving state
	 * before any display still writes an empty array.
	 */
	private ArrayList<Message> _messages = new ArrayList<Message>();
	private Receiver _receiver = new Receiver();

	// NOTE: Leave this method and return this class ID representation
	public String getTagId()
	{
		return ID;
	}

	// life cycle methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		AppState state = AppUtils._currAppState;
		Apearence a = AppUtils._currAppState._appearence;
		View v = inflater.inflate(AppUtils.getRes("layout",
				"fragment_messages"), container, false);

		ListView listView = (ListView) v.findViewById(AppUtils.getRes("id",
				"messages_list"));
		// With no divider, the bubbles are separated only by their own top margins.
		listView.setDivider(null);

		View messageContainer = v.findViewById(AppUtils.getRes("id",
				"create_message_container"));
		messageContainer.setBackgroundDrawable(AppUtils.getRectDrawable(
				a._generalBackgroundColor, 3));

		Button messageButton = (Button) v.findViewById(AppUtils.getRes("id",
				"send_message_button"));
		messageButton.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
				a._generalButtonColor, 10));
		messageButton.setTextColor(a._generalButtonFontColor);
		messageButton.setOnClickListener(this);

		View messageEditText = v.findViewById(AppUtils.getRes("id",
				"new_message_editText"));
		messageEditText.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
				state._appearence._generalBorderColor, 10));

		// set background
		ImageView backgroundImageView = (ImageView) v.findViewById(AppUtils
				.getRes("id", "messages_background"));
		Model m = BLUtils.getModel(3);
		AppUtils.setBackgroundForModel(m, backgroundImageView);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MessagesFragment._isPaused = false;
		registerReceivers();
		// The list is reloaded from shared state on every resume, so messages that arrived while
		// the receiver was unregistered appear now.
		DisplayMessages(AppUtils._currAppState._messages);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MessagesFragment._isPaused = true;
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(getActivity());
		mgr.unregisterReceiver(_receiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(BUNDLE_MESSAGES,
				_messages.toArray(new Message[_messages.size()]));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void DisplayMessages(Message[] messages)
	{
		
		// A null array keeps the previous list instead of clearing it.
		if (messages != null)
			_messages = new ArrayList<Message>(Arrays.asList(messages));
		View v = getView();
		// getView returns null before onCreateView or after the view is destroyed; in that case
		// only _messages is updated.
		if (v != null)
		{
			ListView listView = (ListView) v.findViewById(AppUtils.getRes("id",
					"messages_list"));
			MessageListAdapter adaptor = new MessageListAdapter(getActivity(),
					_messages.toArray(new Message[_messages.size()]));
			// A new adapter over a fresh array copy is set on every call instead of updating the
			// old one.
			listView.setAdapter(adaptor);
			// automatically scroll to last message
			listView.setSelection(adaptor.getCount() - 1);
		}
	}

	// send message
	public void onClick(View v)
	{
		EditText messageEditText = (EditText) getView().findViewById(
				AppUtils.getRes("id", "new_message_editText"));
		String content = messageEditText.getText().toString();
		// Empty input sends nothing; text made only of spaces is not empty and is sent.
		if (content.length() != 0)
		{
			hideKeyboard(messageEditText);
			// The Handler is created on the thread that runs onClick, which is the UI thread, and
			// is handed to BLUtils together with the text.
			Handler h = new Handler();
			BLUtils.sendMessage(h, content);
			AppUtils.showToast(getActivity(),
					getString(AppUtils.getRes("string", "sending_message")));
		}
	}

	// -----BROADCAST RECEIVERS-----
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any new-message broadcast, incoming or outgoing, redraws from shared state and
			// clears the input box.
			if (intent.getAction().compareTo("com.lorvozo.mobilecrmclient.GcmIntentService.NewMessage") == 0)
			{
				DisplayMessages(AppUtils._currAppState._messages);
				// clear edit text
				EditText messageEditText = (EditText) getView().findViewById(
						AppUtils.getRes("id", "new_message_editText"));
				messageEditText.setText("");
			}
		}
	}

	private void registerReceivers()
	{
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(getActivity());
		// regIntentFilter - message received
		IntentFilter filter = new IntentFilter(
				"com.lorvozo.mobilecrmclient.GcmIntentService.NewMessage");
		mgr.registerReceiver(_receiver, filter);
	}

	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Flag 0 hides the keyboard with no extra conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
