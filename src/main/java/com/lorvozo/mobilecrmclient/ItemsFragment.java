/*
 * Fragment showing a grid of items: either an array passed in, the items of a category and its
 * subcategories, or every item when the category is null. Tapping an item opens ItemActivity and
 * records the item in history. _items and _cat survive recreation through saved state. An update
 * asked for before the view exists sets _pendingUpdate, and onResume then draws it. A local
 * receiver, live from onCreate to onDestroy, reloads on ITEMS_CHANGED: by category when one is
 * set, otherwise by refreshing the current array from app state.
 */
package com.lorvozo.mobilecrmclient;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;

import java.io.Serializable;
import java.util.Arrays;

public class ItemsFragment extends Fragment {

	public static final String ID = "com.lorvozo.mobilecrmplatform.ItemsFragment";
	private static final String BUNDLE_KEY_CURR_ITEMS = "com.lorvozo.mobilecrmplatform.ItemsFragment.currItems";
	private static final String BUNDLE_KEY_CURR_CAT = "com.lorvozo.mobilecrmplatform.ItemsFragment.currCat";
	
	/**
	 * Registered in onCreate and removed in onDestroy, so change broadcasts arrive even while the
	 * fragment is not resumed.
	 */
	private Receiver _receiver = new Receiver();
	
	private Item[] _items;
	
	private Category _cat;
	
	/**
	 * Set when setItemAdaptor runs with no view; onResume clears it and redraws.
	 */
	private boolean _pendingUpdate = false;
	
   public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        registerReceivers();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(AppUtils.getRes("layout", "fragment_items"), container, false);
		
		if(savedInstanceState != null){
			
			Serializable items = savedInstanceState.getSerializable(BUNDLE_KEY_CURR_ITEMS);
			
			if(items != null)
				_items = Arrays.copyOf((Object[])items, ((Object[])items).length, Item[].class);
		
			Serializable cat = savedInstanceState.getSerializable(BUNDLE_KEY_CURR_CAT);
			
			if(cat != null)
				_cat = (Category)cat;
		}
		
		// getView() is still null inside onCreateView, so this call only sets _pendingUpdate, and
		// onResume builds the adapter.
		setItemAdaptor(_items);
		
		return view;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		if(_pendingUpdate){
			_pendingUpdate = false;
			setItemAdaptor(_items);
		}
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putSerializable(BUNDLE_KEY_CURR_ITEMS, _items);
		outState.putSerializable(BUNDLE_KEY_CURR_CAT, _cat);
	}
	
	public void onDestroy(){
		super.onDestroy();
		
        //Unregister the items broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
	}
	
	/**
	 * Clearing _cat makes the receiver refresh these items by id instead of reloading a category.
	 */
	public void setItemsToShow(Item[] items){
		_cat = null;
		_items = items;
		setItemAdaptor(_items);
	}
	
	@SuppressLint("UseSparseArrays")
	public void setItemsToShow(Category cat){
		
		_cat = cat;
		_items = null;
		
		if(cat == null){
			_items = AppUtils._currAppState.getItems();
			setItemAdaptor(_items);	
		}
		else{
			_items = ItemUtils.getItemsWithCat(cat);
			setItemAdaptor(_items);
		}
		
	}
	
	public int getItemsLength(){
		return _items == null ? 0 : _items.length;
	}
	
	
	/**
	 * Sorts the passed array in place, and that array is normally _items, so the stored order
	 * changes too. Each call builds a new adapter and a new click listener.
	 */
	private void setItemAdaptor(Item[] items){
		
		if(isAdded() == false || getView() == null){
			_pendingUpdate = true;
			return;
		}
		else{
			if(items != null)
				Arrays.sort(items);
			
			_pendingUpdate = false;
			ItemListAdaptor  itemAdaptor = new ItemListAdaptor(items);
			GridView itemListView = (GridView)getView().findViewById(AppUtils.getRes("id", "items_listView"));
			itemListView.setAdapter(itemAdaptor);
			itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
					
					Item item = (Item)adapter.getAdapter().getItem(position);
					
					Bundle bundle = new Bundle();
					bundle.putSerializable(ItemUtils.ITEM_EXTRA, item);
					Intent intent = new Intent(getActivity(), ItemActivity.class);
					intent.putExtras(bundle);
					
					startActivity(intent);
					
					// Each tap records the item's id in history, right after starting
					// ItemActivity.
					AppUtils._history.addItem(item._id);
				}
			});
		}
	}

	private class Receiver extends BroadcastReceiver{
	
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	
		    	String action = intent.getAction();
		    	
		    	// compareTo returning 0 means the strings are equal; ITEMS_CHANGED is the only
		    	// action registered.
		    	if(action.compareTo(ItemUtils.ITEMS_CHANGED) == 0){
		    		
		    		if(_cat != null)
		    			setItemsToShow(_cat);
		    		else
		    			setItemsToShow(ItemUtils.getCurrentItems(_items));
		    	}
		    	
		    }
		
	}
	
	private void registerReceivers(){
	    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

	    IntentFilter filter = new IntentFilter(ItemUtils.ITEMS_CHANGED);
	    lbm.registerReceiver(_receiver, filter);
	}
}
