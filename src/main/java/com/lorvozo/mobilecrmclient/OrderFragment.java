package com.lorvozo.mobilecrmclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;

/**
 * Shows one order, identified by its date in milliseconds. It follows order changes and send
 * progress through local broadcasts.
 */
public class OrderFragment extends Fragment 
{
	
	/**
	 * Keys for the shown order's date and the send progress across instance state saves.
	 */
	private static final String BUNDLE_CURR_ORDER 	= "com.lorvozo.mobilecrmplatform.BUNDLE_CURR_ORDER";
	private static final String BUNDLE_PROGRESS 	= "com.lorvozo.mobilecrmplatform.orderfragment.BUNDLE_PROGRESS";

	private long 	_orderDate;
	private int 	_progress 	 = 0;
	
	//When the fragment is created we set a flag to update the it when it resumes.
	//This we need because the fragments may not be shown in the view pager but may receive a 
	//broadcast that may try to change what is displayed. So we wait until this fragment
	//is shown before we update its content.
	private boolean 	_pendingUpdate	= false;
	
	private Receiver 				_receiver	= new Receiver();


	/**
	 * Handles order changes and open-order progress. Redraws only when a view exists; otherwise it
	 * marks a pending update.
	 */
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if(action.compareTo(ItemUtils.ORDERS_CHANGED_ACTION) == 0)
			{
				long orderDate = intent.getLongExtra(ItemUtils.ORDER_BUNDLE, 0L);
				// A date of 0 in the extra means the change applies to every order. Any other date
				// is handled only when it matches the order shown here.
				if((orderDate != 0L) && (orderDate != _orderDate))
				{
					//Not interested in this order date
					return;
				}
				
				if(isAdded() && (getView() != null))
				{
					//If the fragment is visible then update
					setOrderToDisplay(_orderDate);
				}
				else
				{
					//In other case set the pending update flag
					_pendingUpdate = true;
				}
			}
			else if(action.compareTo(ItemUtils.OPEN_ORD_PROGRESS_ACTION) == 0)
			{
				// A value of 100 is stored as 0, so the bar hides and a new send is allowed. A
				// _progress of 0 means no send is running.
				_progress = intent.getIntExtra(ItemUtils.OPEN_ORD_PROGRESS_EXTRA, 0);
				if(_progress == 100)
				{
					_progress = 0;
				}
				setProgressBar();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered for the whole fragment lifetime rather than while resumed, so hidden pages
		// still note changes as pending updates.
		registerReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(AppUtils.getRes("layout", "fragment_order"), container, false);

		Apearence apearence = AppUtils._currAppState._appearence;

		ImageView background = (ImageView)view.findViewById(AppUtils.getRes("id", "order_background"));
		AppUtils.setBackgroundForModel(BLUtils.getModel(5), background);

		View containerView = view.findViewById(AppUtils.getRes("id", "order_title_background"));
		containerView.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(AppUtils.adjustAlpha(apearence._generalBackgroundColor, 0.7f), 7.0f));		
		
		containerView = view.findViewById(AppUtils.getRes("id", "remove_item_background"));
		containerView.setBackgroundColor(AppUtils.adjustAlpha(apearence._generalAlterBackgroundColor, 0.4f));		
		TextView removeItem= (TextView) view.findViewById(AppUtils.getRes("id", "remove_item_textView"));
		removeItem.setTextColor(apearence._generalAlterFontColor);

		ListView itemsListView = (ListView)view.findViewById(AppUtils.getRes("id", "ordered_items_listView"));
		itemsListView.setBackgroundColor(AppUtils.adjustAlpha(apearence._generalAlterBackgroundColor, 0.4f));
		itemsListView.setDivider(new ColorDrawable(apearence._generalBorderColor));
		// Dividers are two pixels high and use the border colour.
		itemsListView.setDividerHeight(2);

		Button button = (Button) view.findViewById(AppUtils.getRes("id", "purchase_order_button"));
		button.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(apearence._generalButtonColor, 10.0f));
		button.setTextColor(apearence._generalButtonFontColor);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FragmentManager fm 		= getActivity().getSupportFragmentManager();
				FragmentTransaction ft 	= fm.beginTransaction();

				// Shown under the ID tag through a new transaction on the activity's fragment
				// manager.
				DialogFragment dFragment = new SendOrderYesNoDialogFragment();
				dFragment.show(ft, SendOrderYesNoDialogFragment.ID);				
			}			
		});
		
		View pBarb = view.findViewById(AppUtils.getRes("id", "open_order_progressBar_background"));
		pBarb.setBackgroundColor(apearence._generalAlterBackgroundColor);
		
		if(savedInstanceState != null)
		{
			_orderDate = savedInstanceState.getLong(BUNDLE_CURR_ORDER);
			int progress = savedInstanceState.getInt(BUNDLE_PROGRESS);
			// Keep the higher of the saved and the current value. The receiver is registered in
			// onCreate, so a progress broadcast may already have set _progress before the view is
			// rebuilt.
			if(progress > _progress)
			{
				_progress = progress;
			}
		}

		// Always ask onResume to fill the new view. _orderDate may just have been restored, and a
		// freshly inflated layout shows no order.
		_pendingUpdate = true;
		
		return view;
	}

    @Override
    public void onResume()
    {
        super.onResume();
        
		// Applies an update deferred while the view was missing, then clears the flag so it runs
		// once.
		if(_pendingUpdate == true)
		{
			setOrderToDisplay(_orderDate);
			_pendingUpdate = false;
		}
		
		// Progress is redrawn on every resume, because broadcasts may have changed it while the
		// view was away.
		setProgressBar();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	outState.putLong(BUNDLE_CURR_ORDER, _orderDate);
    	outState.putInt(BUNDLE_PROGRESS, _progress);
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Pairs with the registration in onCreate. Between the two, broadcasts can arrive while no
		// view exists, which is why the handlers check getView.
		LocalBroadcastManager _broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		_broadcastManager.unregisterReceiver(_receiver);
	}


	
	/**
	 * Method that sets what will be displayed int the
	 * order fragment. If the fragment is not visible the
	 * update is postponed until it resumes.
	 * 
	 * @param orderDate		Time in milliseconds that identifies the order
	 */
	public void setOrderToDisplay(long orderDate)
	{
		// The date is stored before the lookup. A later ORDERS_CHANGED for this date or 0, or the
		// next resume, retries with it even when the order is missing now.
		_orderDate = orderDate;
		Order currentOrder = AppUtils._currAppState.getOrder(orderDate);
		
		if(currentOrder == null)
		{
			//There is no order with that date.
			return;
		}
		
		// While the view is absent nothing can be drawn, so the work is left to onResume.
		if(!isAdded() || getView() == null)
		{
			//If the fragment is not visible we update the pending update flag.
			_pendingUpdate = true;
			return;
		}
				
		Apearence apearence = AppUtils._currAppState._appearence;
		
		//Status--------------------------------------------
		TextView state = (TextView) getView().findViewById(AppUtils.getRes("id", "status"));
		state.setTextColor(apearence._generalTitleColor);
		String stat;
		
		if(currentOrder._open)	stat = getString(AppUtils.getRes("string", "open"));
		else					stat = getString(AppUtils.getRes("string", "sent"));

		state.setText(getString(AppUtils.getRes("string", "ord_status"), stat));
		
		//Name --------------------------------------------
		TextView detail = (TextView) getView().findViewById(AppUtils.getRes("id", "order_name"));
		detail.setTextColor(apearence._generalFontColor);
		detail.setText(currentOrder._name);
		
		if(currentOrder._name != null && currentOrder._name.length() > 0)	detail.setVisibility(View.VISIBLE);
		else																detail.setVisibility(View.GONE);
		
		//Address -----------------------------------------
		detail = (TextView) getView().findViewById(AppUtils.getRes("id", "order_address"));
		detail.setTextColor(apearence._generalFontColor);
		detail.setText(currentOrder._address);
		
		if(currentOrder._address != null && currentOrder._address.length() > 0)	detail.setVisibility(View.VISIBLE);
		else																	detail.setVisibility(View.GONE);
		
		//Order date
		TextView orderDateView = (TextView) getView().findViewById(AppUtils.getRes("id", "order_date"));
		// Shows the order date as two-digit day, month and year separated by slashes.
		CharSequence sdate = DateFormat.format("dd/MM/yy", currentOrder._date);
		orderDateView.setTextColor(apearence._generalFontColor);
		orderDateView.setText(getString(AppUtils.getRes("string", "ord_open_date"), sdate.toString()));
		
		//total items
		TextView totalItems = (TextView) getView().findViewById(AppUtils.getRes("id", "total_items"));
		totalItems.setTextColor(apearence._generalFontColor);
		// The resource format receives the count of distinct ordered entries, not their
		// quantities.
		totalItems.setText(getString(AppUtils.getRes("string", "total_item_type"), currentOrder._orderedItems.size()));
		
		//Total price
		TextView totalPrice = (TextView) getView().findViewById(AppUtils.getRes("id", "total_price"));
		totalPrice.setTextColor(apearence._generalTitleColor);
		double price = ItemUtils.getOrderPrice(currentOrder);
		// The total is passed as a double, so the string resource must hold a floating-point
		// format.
		totalPrice.setText(getString(AppUtils.getRes("string", "total_price"), price));

		//remove item textView
		View removeItem = getView().findViewById(AppUtils.getRes("id", "remove_item_background"));
		// INVISIBLE rather than GONE keeps the layout space of the remove hint. The hint appears
		// only for an open order with at least one item.
		if(currentOrder._open == true && (currentOrder._orderedItems.size() > 0))
		{
			removeItem.setVisibility(View.VISIBLE);
		}
		else
		{
			removeItem.setVisibility(View.INVISIBLE);
		}
		
		//Enable or disable send order button.
		enableSendButton(currentOrder._open);
		
		//Items to display
		setOrderedItemsAdapter();
	}
	
	
	private void setOrderedItemsAdapter()
	{
		Order curOrder = AppUtils._currAppState.getOrder(_orderDate);
		
		if(curOrder == null) return;
		
		// The adapter gets a snapshot of the ordered items in the map's iteration order. Any
		// change to the order needs this method to run again, which setOrderToDisplay does every
		// time.
		OrderedItem[] items = curOrder._orderedItems.values().toArray(new OrderedItem[0]);
		OrderedItemsAdapter adapter = new OrderedItemsAdapter(items);
		ListView list = (ListView)getView().findViewById(AppUtils.getRes("id", "ordered_items_listView"));
		list.setAdapter(adapter);				
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Adapter adapter  = parent.getAdapter();
				// The clicked row is read back from the adapter, so it matches the snapshot the
				// list was built with.
				OrderedItem item = (OrderedItem) adapter.getItem(position);
				
				Item itemDetail = AppUtils._currAppState.getItem(item._itemId);
				if(itemDetail != null)
				{
					Bundle bundle = new Bundle();
					bundle.putSerializable(ItemUtils.ITEM_EXTRA, itemDetail);
					
					Intent displayItem = new Intent(getActivity(), ItemActivity.class);
					displayItem.putExtras(bundle);
					startActivity(displayItem);

					// The item is recorded in history only when its details exist and its screen
					// has been started.
					AppUtils._history.addItem(itemDetail._id);
				}
			}
		});
		

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				AppState state = AppUtils._currAppState;
				Order currentOrder = state.getCurrentOrder();

				//If there is no current order or the current displayed one
				//is not the current order the action is not allowed.
				if(currentOrder == null || _orderDate != currentOrder._date)
				{
					AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "cannot_remove_item")));
					return true;
				}

				Adapter adapter = parent.getAdapter(); 
				OrderedItem orderedItem = (OrderedItem)adapter.getItem(position);

				// Removing the item and then broadcasting ORDERS_CHANGED with this order's date
				// makes this fragment's own receiver redraw the list. ITEMS_CHANGED is sent as
				// well for other listeners.
				state.removeItemFromCurrentOrder(orderedItem._itemId);

				Bundle bundle = new Bundle();
				bundle.putLong(ItemUtils.ORDER_BUNDLE, currentOrder._date);

				Intent orderChanged = new Intent();
				orderChanged.setAction(ItemUtils.ORDERS_CHANGED_ACTION);
				orderChanged.putExtras(bundle);
				
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());				
				broadcastManager.sendBroadcast(orderChanged);
				
				Intent intent = new Intent();
				intent.setAction(ItemUtils.ITEMS_CHANGED);
				broadcastManager.sendBroadcast(intent);
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}


	/**
	 * Sets the state of the send order button. If enable is true then button is enabled. 
	 * If false is disabled.
	 * 
	 * @param enable	true to enable the button, false to disable it.
	 */
	private void enableSendButton(boolean enable)
	{
		Apearence front = AppUtils._currAppState._appearence;

		Button button = (Button) getView().findViewById(AppUtils.getRes("id", "purchase_order_button"));
		// Both branches set every style, because the same button is reused as the fragment
		// switches between open and sent orders. Disabled styles use 0.4 alpha.
		if(enable)
		{
			button.setEnabled(true);
			button.setTextColor(front._generalButtonFontColor);
			button.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(front._generalButtonColor, 10.0f));
		}
		else
		{
			button.setEnabled(false);
			button.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(AppUtils.adjustAlpha(front._generalButtonColor, 0.4f), 10.0f));
			button.setTextColor(AppUtils.adjustAlpha(front._generalButtonFontColor, 0.4f));
		}
	}

	/**
	 * Method that registers the broadcast receiver for the broadcasts triggered each time the
	 * orders change or the open order progress is updated.
	 */
	private void registerReceivers()
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		
		IntentFilter intentFilter = new IntentFilter(ItemUtils.ORDERS_CHANGED_ACTION);
		broadcastManager.registerReceiver(_receiver, intentFilter);
		
		intentFilter = new IntentFilter(ItemUtils.OPEN_ORD_PROGRESS_ACTION);
		broadcastManager.registerReceiver(_receiver, intentFilter);
	}

	private void setProgressBar()
	{
		if(getView() != null)
		{
			ProgressBar pBar 	= (ProgressBar) getView().findViewById(AppUtils.getRes("id", "open_order_progressBar"));
			View		pBarb	= getView().findViewById(AppUtils.getRes("id", "open_order_progressBar_background"));
			
			// The bar is updated only when both the view and the bar exist, so calls from the
			// receiver while the view is destroyed do nothing.
			if(pBar != null)
			{
				pBar.setProgress(_progress);
				
				// The background is switched only between INVISIBLE and VISIBLE. A progress of 0
				// hides it and any other value shows it. If the background is in any other state,
				// it is left alone.
				if((pBarb.getVisibility() == View.INVISIBLE) && (_progress != 0))
				{
					pBarb.setVisibility(View.VISIBLE);
				}
				else if((pBarb.getVisibility() == View.VISIBLE) && (_progress == 0))
				{
					pBarb.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	
	//-------------------------------------------------------------
	//Dialog fragment
	//-------------------------------------------------------------
	
	/**
	 * Fragment dialog that shows the information that needs to be
	 * completed before an order can be sent.
	 */
	public class SendOrderYesNoDialogFragment extends DialogFragment
	{
		public static final String ID = "com.lorvozo.mobilecrmclient.SendOrderYesNoDialogFragmentTag";
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	
			// Set the dialog title
		    builder.setTitle(AppUtils.getRes("string", "open_order_title"));
			builder.setView(buildView());
			// Add action buttons
			builder.setNegativeButton(AppUtils.getRes("string", "cancel"), new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	// Cancel only closes the dialog. No field is read or stored.
			    	dismiss();
			    }
			});
			
			builder.setPositiveButton(AppUtils.getRes("string", "send"), new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	//verify that all the fields have been filled correctly
			    	if(checkOrderFields((AlertDialog)dialog) == true)
			    	{
			    		//all correct close dialog and start the send order task
			    		dismiss();
			    		
			    		//start process
						if(_progress == 0)
						{
							_progress = 1;
							setProgressBar();
								
							if(!ItemUtils.openOrder(_orderDate))
							{
								_progress = 0;
								setProgressBar();
							}
						}
			    	}			    	
			    }
			});
			
		    return builder.create();
		}
		
		@Override
		public void onPause()
		{
			super.onPause();
			
			//The purchase process can only continue if the user completes
			//all the fields and clicks the send button. Therefore we must dismiss
			//the dialog when it looses its focus.
			dismiss();
		}

		/**
		 * Method that builds the view object for the a YesNoDialogFragment.
		 * 
		 * @return		The view of the built Dialog
		 */
		private View buildView() 
		{
			Customer customer = AppUtils._currAppState._customer;
			Apearence front   = AppUtils._currAppState._appearence;
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// With no parent, the inflated root is handed directly to the dialog builder.
			View view = inflater.inflate(AppUtils.getRes("layout", "fragment_dialog_open_order"), null);		
			
			//set dialog background
			view.setBackgroundColor(front._generalBackgroundColor);
			
			//set text background
			TextView text;
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "fill_info_textView"));
			text.setTextColor(front._generalTitleColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "name_textView"));
			text.setTextColor(front._generalFontColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "telNum_textView"));
			text.setTextColor(front._generalFontColor);

			text = (TextView) view.findViewById(AppUtils.getRes("id", "email_textView"));
			text.setTextColor(front._generalFontColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "fill_address_textView"));
			text.setTextColor(front._generalTitleColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "house_textView"));
			text.setTextColor(front._generalFontColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "street_textView"));
			text.setTextColor(front._generalFontColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "po_box_textView"));
			text.setTextColor(front._generalFontColor);
			
			text = (TextView) view.findViewById(AppUtils.getRes("id", "city_textView"));
			text.setTextColor(front._generalFontColor);

			text = (TextView) view.findViewById(AppUtils.getRes("id", "area_code_textView"));
			text.setTextColor(front._generalFontColor);

			setButton(AppUtils.getRes("id", "fill_info_clear_info_button")	 , view);
			setButton(AppUtils.getRes("id", "fill_info_clear_address_button"), view);
			
			Button button;
			button = (Button) view.findViewById(AppUtils.getRes("id", "fill_info_clear_info_button"));
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View clicked) 
				{					
					((EditText)view.findViewById(AppUtils.getRes("id", "name_editText"))).setText(null);
					((EditText)view.findViewById(AppUtils.getRes("id", "telNum_editText"))).setText(null);
					((EditText)view.findViewById(AppUtils.getRes("id", "email_editText"))).setText(null);
				}
			});
			
			button = (Button) view.findViewById(AppUtils.getRes("id", "fill_info_clear_address_button"));
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View clicked) 
				{					
					((EditText)view.findViewById(AppUtils.getRes("id", "house_editText"))).setText(null);
					((EditText)view.findViewById(AppUtils.getRes("id", "street_editText"))).setText(null);
					((EditText)view.findViewById(AppUtils.getRes("id", "po_box_editText"))).setText(null);
					((EditText)view.findViewById(AppUtils.getRes("id", "city_editText"))).setText(null);
					((EditText)view.findViewById(AppUtils.getRes("id", "area_code_editText"))).setText(null);
				}
			});
			
			// Fields start filled from the stored customer. A null value leaves the field empty.
			setText(AppUtils.getRes("id", "name_editText")	   , customer._name	 , view);
			setText(AppUtils.getRes("id", "telNum_editText")   , customer._phone, view);
			setText(AppUtils.getRes("id", "email_editText")	   , customer._email, view);
			
			setText(AppUtils.getRes("id", "house_editText")    , customer._house   , view);
			setText(AppUtils.getRes("id", "street_editText")   , customer._street  , view);
			setText(AppUtils.getRes("id", "po_box_editText")   , customer._poBox   , view);
			setText(AppUtils.getRes("id", "city_editText")	   , customer._city	   , view);
			setText(AppUtils.getRes("id", "area_code_editText"), customer._areaCode, view);
			
			return view;
		}
		
		/**
		 * Method that extracts the information from the order info dialog
		 * and stores it in the current application state.
		 * 
		 * @param dialog		The dialog that contains the information the user provided.
		 * @return				true if all the fields are valid, false otherwise.
		 */
		private boolean checkOrderFields(AlertDialog dialog)
		{
			Apearence front   = AppUtils._currAppState._appearence;
			
			String name 	= ((EditText)dialog.findViewById(AppUtils.getRes("id", "name_editText"))).getText().toString();
			String phone 	= ((EditText)dialog.findViewById(AppUtils.getRes("id", "telNum_editText"))).getText().toString();
			String email 	= ((EditText)dialog.findViewById(AppUtils.getRes("id", "email_editText"))).getText().toString();
			
			String house    = ((EditText)dialog.findViewById(AppUtils.getRes("id", "house_editText"))).getText().toString();
			String street   = ((EditText)dialog.findViewById(AppUtils.getRes("id", "street_editText"))).getText().toString();
			String poBox    = ((EditText)dialog.findViewById(AppUtils.getRes("id", "po_box_editText"))).getText().toString();
			String city	    = ((EditText)dialog.findViewById(AppUtils.getRes("id", "city_editText"))).getText().toString();
			String areaCode = ((EditText)dialog.findViewById(AppUtils.getRes("id", "area_code_editText"))).getText().toString();
			
			// Checks run in order: required fields, then phone, then email. The first failure
			// shows its toast and returns before any state is written.
			if((name.length() == 0) || (phone.length() == 0) || (email.length() == 0))
			{
				AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "missing_info")));
				return false;
			}
			
			if(AppUtils.checkPhone(phone) == false)
			{
				AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "phone_num_err_msg")));
				return false;
			}
			
			if(AppUtils.checkEmail(email) == false)
			{
				AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "email_err_msg")));
				return false;
			}
			
			//The address parts are ordered depending on the interface language
			String[] addrBuilder = null;
			// Interface language 1 joins from house to area code. Every other value joins in
			// reverse, from area code to house.
			if(front._interfaceLanguage == 1)
			{
				addrBuilder = new String[] {house, street, poBox, city, areaCode};
			}
			else
			{
				addrBuilder = new String[] {areaCode, city, poBox, street, house};
			}

			// Empty parts are skipped, so {"a", "", "b"} gives "a b". With every part empty the
			// address is null.
			String address 	= buildAddressString(addrBuilder);			
			// The order's customer info is always set here. The stored customer is changed only
			// when needCustomerUpdate says so.
			AppUtils._currAppState.setOrderCustomerInfo(name, phone, email, address);
			updateCustomer(name, phone, email, house, street, poBox, city, areaCode);
			
			return true;
		}
		
		/**
		 * Method that builds the address string joining with spaces the non empty
		 * parts of the address.
		 * 
		 * @param addrBuilder	Array with the parts of the address in the order they will be joined.
		 * @return				String with the address built with all the information, or null
		 * 						if there is no part to join.
		 */
		private String buildAddressString(String[] addrBuilder)
		{
			// Stays null until a non-empty part is found. Only then does joining with a space
			// begin.
			String address = null;
			
			if(addrBuilder == null)
			{
				return address;
			}
			
			for(int i = 0; i < addrBuilder.length; i++)
			{
				// Null and empty parts add neither text nor a separator.
				if((addrBuilder[i] == null) || (addrBuilder[i].length() <= 0)) continue;

				if(address == null)
				{
					address = addrBuilder[i];
				}
				else
				{
					address += " ";
					address += addrBuilder[i];
				}				
			}
			
			return address;
		}
		

		/**
		 * Method that stores the customer information and starts the service that
		 * updates it if it is different from the one that is currently available.
		 *  
		 * @param name		The name of the customer.
		 * @param phone		The phone number of the customer
		 * @param email		The email that will be used
		 * @param house		The house number
		 * @param street	The street name
		 * @param poBox		The post office box
		 * @param city		The city name
		 * @param areaCode	The area code
		 */
		private void updateCustomer(String name, String phone, String email, 
									String house, String street, String poBox, 
									String city, String areaCode)
		{
			// The shared customer is changed in place before the service starts. The service
			// receives only name, phone and email. Address parts stay local.
			if(needCustomerUpdate(name, phone, email, house, street, poBox, city, areaCode) == true)
			{
				Customer customer = AppUtils._currAppState._customer;
				customer._name	   		= name;
				customer._email			= email;
				customer._phone			= phone;
				customer._house	   		= house;
				customer._street   		= street;
				customer._poBox	   		= poBox;
				customer._city	   		= city;
				customer._areaCode 		= areaCode;
				
				Intent intent = new Intent(getActivity(), UpdateInfoIntentService.class);
				intent.putExtra(UpdateInfoIntentService.NAME_EXTRA , name);
				intent.putExtra(UpdateInfoIntentService.PHONE_EXTRA, phone);
				intent.putExtra(UpdateInfoIntentService.EMAIL_EXTRA, email);
				
				getActivity().startService(intent);
			}
		}
		
		/**
		 * Method that evaluates if a customer information update is needed.
		 * 
		 * @param name		The name of the customer.
		 * @param phone		The phone number of the customer
		 * @param email		The email that will be used
		 * @param house		The house number
		 * @param street	The street name
		 * @param poBox		The post office box
		 * @param city		The city name
		 * @param areaCode	The area code
		 * 
		 * @return			true if an update is needed, false otherwise.
		 */
		private boolean needCustomerUpdate(String name, String phone, String email, 
										   String house, String street, String poBox, 
										   String city, String areaCode)
		{
			Customer customer = AppUtils._currAppState._customer;
			
			//Name email and phone are null then update is needed
			if((customer._name == null) && (customer._email == null) && (customer._phone == null))
			{
				return true;
			}
			
			// The name is unchanged, but neither an email nor a phone is stored, so the entered
			// ones must be saved.
			if((compareString(customer._name, name) == true) &&
			   ((customer._email == null) || 
				customer._email.length() == 0) && 
			   ((customer._phone == null) || 
				(customer._phone.length() == 0)))
			{
				//The name has not changed but there is no stored email or phone number.
				return true;					
			}
				
			//The customer keeps its email or phone number but some other field has changed.
			if(((compareString(customer._email, email) == true) ||
			    (compareString(customer._phone, phone) == true)) &&
			   ((compareString(customer._name, name) == false) 	||
			    (compareString(customer._house, house) == false)	||
			    (compareString(customer._street, street) == false)||
			    (compareString(customer._poBox, poBox) == false)	||
			    (compareString(customer._city, city) == false)	||
			    (compareString(customer._areaCode, areaCode) == false)))
			{
				return true;
			}
			
			return false;
		}
		
		
		/**
		 * Method that compares two string. It handles cases where the strings are null.
		 * If both strings are null it will be considered as the strings were the same.
		 * 
		 * @param str1		String that will be compared
		 * @param str2		String that will be compared
		 * @return			true if they are the same, false otherwise.
		 */
		private boolean compareString(String str1, String str2)
		{
			// Two nulls count as equal. A null and an empty string do not. Otherwise the match is
			// exact and case-sensitive.
			if((str1 == null) && (str2 == null))
			{
				return true;
			}
			
			if((str1 == null) && (str2 != null))
			{
				return false;
			}
	
			if((str1 != null) && (str2 == null))
			{
				return false;
			}
	
			// A compareTo result of 0 means the same characters in the same order.
			return str1.compareTo(str2) == 0;
		}
		
		/**
		 * Method that sets a given text in a given EditText TextView
		 * 
		 * @param textViewId	The id of the EditText
		 * @param text			The string that will be set as text
		 * @param view			The parent view.
		 */
		private void setText(int textViewId, String text, View view)
		{
			Apearence front = AppUtils._currAppState._appearence;
			
			EditText textView = (EditText) view.findViewById(textViewId);
			textView.setText(text);
			textView.setTextColor(front._generalFontColor);				
		}
		
		/**
		 * Method that sets the style of a button given its id.
		 * @param buttonId		The id of the button that will be styled.
		 * @param parent		The parent view.
		 */
		private void setButton(int buttonId, View parent)
		{
			Apearence front = AppUtils._currAppState._appearence;
			
			Button button = (Button)parent.findViewById(buttonId);
			button.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(front._generalButtonColor, 10.0f));
			button.setTextColor(front._generalButtonFontColor);				
		}
	}
}
