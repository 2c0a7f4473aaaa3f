/*
 * Turns an array of messages into chat-style list rows, each showing the sender, the formatted
 * date and the content inside a rounded bubble. Messages from the owner sit on the left with the
 * general colors, and the user's own messages sit on the right with the message colors. Colors and
 * the business name are read from the shared app state each time a row is drawn.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Message;

public class MessageListAdapter extends BaseAdapter {
	Message[] _messages;
	Context _context;

	public MessageListAdapter(Context context, Message[] messages)
	{
		_context = context;
		_messages = messages;
	}

	public int getCount()
	{
		// A null array gives an empty list.
		return _messages == null ?
				0 : _messages.length;
	}

	public Message getItem(int position)
	{
		return _messages[position];
	}

	public long getItemId(int position)
	{
		// The position serves as the id, so ids only match within one array.
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row is inflated only when the list has none to recycle; every field below is set on
		// each call because a recycled row still shows the previous message.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(AppUtils.getRes("layout",
					"messages_list_row"), null);
		}

		AppState state = AppUtils._currAppState;
		Message msg = getItem(position);

		// from text view
		TextView tv = (TextView) convertView.findViewById(AppUtils.getRes("id",
				"message_row_from_textView"));
		state._appearence.setAppearence(tv, true);
		String from = "";
		// Owner messages show the business name, or an empty sender when general info is missing;
		// all other messages show the localized "me" string.
		if (msg._fromOwner)
		{
			if (state._genInfo != null)
				from = state._genInfo._businessName;
		} else
			from = _context.getString(AppUtils.getRes("string", "me"));
		tv.setText(from);

		// date text view
		tv = (TextView) convertView.findViewById(AppUtils.getRes("id",
				"message_row_date_textView"));
		state._appearence.setAppearence(tv, false);
		// Formats as day/month/two-digit year followed by hour and minute.
		String date = DateFormat.format("dd/MM/yy kk:mm",
				msg._date).toString();
		tv.setText(date);

		// content text view
		tv = (TextView) convertView.findViewById(AppUtils.getRes("id",
				"message_row_content_textView"));
		tv.setText(msg._content);

		// container view
		View v = convertView.findViewById(AppUtils.getRes("id",
				"message_row_container"));
		// This constructor takes a plain ViewGroup.LayoutParams and copies only width and height,
		// so margins and gravity start from zero on every call and a recycled row never keeps the
		// other sender's side margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(v.getLayoutParams());
		params.topMargin = 10;
		// Owner bubbles are placed left with a 50 px right margin, and the user's bubbles right
		// with a 50 px left margin; both get a 10 px top margin and corner radius 10.
		if (msg._fromOwner)
		{
			tv.setTextColor(state._appearence._generalFontColor);
			v.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
					state._appearence._generalBackgroundColor, 10));
			params.gravity = Gravity.LEFT;
			params.rightMargin = 50;
		} else
		{
			tv.setTextColor(state._appearence._generalAlterFontColor);
			v.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
					state._appearence._msgBackgroundColor, 10));
			params.gravity = Gravity.RIGHT;
			params.leftMargin = 50;
		}
		v.setLayoutParams(params);
		
		return convertView;
	}
}
