/*
 * Lets the user drill through the category tree kept in the shared app state. Tapping a row
 * descends into that category, and the back button climbs to its parent. A category with no
 * children swaps the list for a child ItemsFragment that shows its items. _currCat is the whole
 * navigation state: displayCategories reads it to choose the list rows, pick list or items pane
 * and set the title. It is saved in the instance bundle, and a local broadcast receiver reloads
 * the data whenever categories change.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;

import java.io.Serializable;

public class CategoriesFragment extends ModelFragment {
	public static final String ID = "com.lorvozo.mobilecrmclient.CategoriesFragment";
	private Receiver _receiver = new Receiver();
	/**
	 * Snapshot of all categories taken when the fragment is built; the receiver replaces it when a
	 * change is broadcast.
	 */
	private Category[] _cats = AppUtils._currAppState.getCategories();
	/**
	 * Null means the root level, where only parentless categories are listed.
	 */
	private Category _currCat;
	/**
	 * Marks a refresh that could not run because no view existed; onResume consumes it.
	 */
	private boolean _pendingUpdate = false;
	
	@Override
	public String getTagId() {
		return ID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here rather than with the view means changes that arrive while the view is
		// gone still set _pendingUpdate.
		registerReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Apearence ap = AppUtils._currAppState._appearence;
		View rootView = inflater.inflate(AppUtils.getRes("layout", "fragment_categories"), container, false);
		ImageView imgView = (ImageView)rootView.findViewById(AppUtils.getRes("id", "categories_background"));
		AppUtils.setBackgroundForModel(BLUtils.getModel(11), imgView);
		View layoutTitle = rootView.findViewById(AppUtils.getRes("id", "categories_items_title_layout"));
		layoutTitle.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(AppUtils.adjustAlpha(ap._generalBackgroundColor, 0.7f), 7));
		
		TextView txtTitle = (TextView) rootView.findViewById(AppUtils.getRes("id", "categories_items_title_name"));
		txtTitle.setTextColor(ap._generalFontColor);
		TextView txtQuantity = (TextView) rootView.findViewById(AppUtils.getRes("id", "categories_items_title_quantity"));
		txtQuantity.setTextColor(ap._generalFontColor);
		
		ListView listView = (ListView) rootView.findViewById(AppUtils.getRes("id", "categories_listView"));
		listView.setDivider(null);
		// The adapter starts with no categories; displayCategories fills it after the view is
		// attached.
		final CategoriesAdaptor adapter = new CategoriesAdaptor(null);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		    	 // The tapped category becomes current, and displayCategories shows its children
		    	 // or, for a leaf, its items.
		    	 _currCat = adapter.getItem(position);
		    	 displayCategories();
				
			}
		});
		
		ImageButton btnBack = (ImageButton) rootView.findViewById(AppUtils.getRes("id", "categories_back_imageButton"));
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At the root there is no parent, so back does nothing.
				if(_currCat != null)
				{
					// If this lookup yields null, displayCategories falls back to the root list.
					_currCat = AppUtils._currAppState.getCategory(_currCat._parent);
					displayCategories();
				}
			}
		});
		
		
		
		// Restores the category that onSaveInstanceState stored, so a recreated fragment reopens
		// at the same level.
		if(savedInstanceState != null){
			Serializable serializable = savedInstanceState.getSerializable(ItemUtils.CATEGORY_EXTRA);
			if(serializable != null)
				_currCat = (Category)serializable;
		}
		
		// the list is filled in onResume, once the view is attached
		_pendingUpdate = true;
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(_pendingUpdate){
			_pendingUpdate = false;
			displayCategories();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(_currCat != null)
			outState.putSerializable(ItemUtils.CATEGORY_EXTRA, _currCat);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(_receiver);
	}
	
	private void displayCategories(){

		Category[] cats = null;
		// Three cases: at the root the parentless categories are listed, a category with children
		// lists them, and a leaf shows the items pane.
		if(_currCat == null){
			cats = ItemUtils.getParentlessCats(_cats);
			removeItemsFragment();
			makeItemsVisible(false);
		}
		else if(_currCat._children.size() > 0){
			cats = ItemUtils.getCatChildren(_currCat);
			removeItemsFragment();
			makeItemsVisible(false);
		}
		else if(_currCat._children.size() == 0){
			// In the leaf case cats stays null, so the hidden list adapter is emptied below.
			addItemsFragment();
			makeItemsVisible(true);
		}
		
		setTitle();
		// getView() must be non-null here, which is why callers run this only from onResume or
		// when the view exists.
		ListView listView = (ListView) getView().findViewById(AppUtils.getRes("id", "categories_listView"));
		CategoriesAdaptor adapter = (CategoriesAdaptor) listView.getAdapter();
		adapter.setCategories(cats);
	}
	
	private void makeItemsVisible(boolean visible){
		View itemsLayout = getView().findViewById(AppUtils.getRes("id", "categories_items_fragment_layout"));
		ListView listView = (ListView) getView().findViewById(AppUtils.getRes("id", "categories_listView"));
		
		if(visible){
			itemsLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else{
			itemsLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	private void addItemsFragment(){
		// Looks up by tag so that showing a leaf again reuses the existing ItemsFragment instead
		// of adding a second one.
		ItemsFragment itemsFragment = (ItemsFragment)getChildFragmentManager().findFragmentByTag(ItemsFragment.ID);
		if(itemsFragment == null) {
			itemsFragment = new ItemsFragment();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(AppUtils.getRes("id","categories_items_fragment_layout"), itemsFragment, ItemsFragment.ID);
			ft.commit();
	    }
		// Runs for both new and reused fragments, so moving between leaves only changes the
		// category shown.
		itemsFragment.setItemsToShow(_currCat);
	}
	
	private void setTitle(){
		TextView txtTitle = (TextView)getView().findViewById(AppUtils.getRes("id", "categories_items_title_name"));
		TextView txtSubTitle = (TextView)getView().findViewById(AppUtils.getRes("id", "categories_items_title_quantity"));
		if(_currCat != null){
			txtTitle.setText(_currCat._name);
			// A leaf's subtitle counts its items; a category with children counts its children
			// instead.
			if(_currCat._children.size() == 0)
				txtSubTitle.setText(getString(AppUtils.getRes("string", "num_of_items"), _currCat._itemIds.size()));
			else
				txtSubTitle.setText(getString(AppUtils.getRes("string", "num_of_children"), _currCat._children.size()));
		}else {
			txtTitle.setText(getString(AppUtils.getRes("string", "select_category")));
			// Clears the subtitle left over from the previously shown category.
			txtSubTitle.setText(null);
		}
	}
	
	private void removeItemsFragment(){
		ItemsFragment itemsFragment = (ItemsFragment) getChildFragmentManager().findFragmentByTag(ItemsFragment.ID);
		if(itemsFragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(itemsFragment);
            ft.commit();
		}
	}
	
	private void registerReceivers(){
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter iF = new IntentFilter(ItemUtils.CATEGORIES_CHANGED);
		localBroadcastManager.registerReceiver(_receiver, iF);
	}
	
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// compareTo returns 0 only when the action strings are equal.
			if(intent.getAction().compareTo(ItemUtils.CATEGORIES_CHANGED) == 0){
				_cats = AppUtils._currAppState.getCategories();
				// Looks the current category up again by id so it reflects the reloaded data
				// rather than the stale object.
				_currCat = _currCat != null ? AppUtils._currAppState.getCategory(_currCat._id) : null;
				// While detached or without a view, the refresh is deferred to onResume through
				// _pendingUpdate.
				if(isAdded() && getView() != null)
					displayCategories();
				else
					_pendingUpdate = true;
			}
		}
	}
}
