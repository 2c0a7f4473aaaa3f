/*
 * Lets the user drill through a category tree, keeping the path of chosen categories in a stack
 * whose top is the current category. Picking a category calls updateSubCatSelection, which adjusts
 * the stack, refills the gallery with the children or siblings of the top, hands the category to
 * the child ItemsFragment and refreshes the title, back button and item count. The first refresh
 * is deferred to onResume through _pendingUpdate, because the gallery and title lookups need
 * getView(). A CATEGORIES_CHANGED local broadcast resets the stack to the base category. The stack
 * is saved with the categories' update time and restored only if that time still matches.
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
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Stack;

public class ItemNavigatorFragment extends ModelFragment {
	public static final String SHOW_CAT_EXTRA = "com.lorvozo.mobilecrmplatform.extra.SHOW_CAT_EXTRA";
	private static final String BUNDLE_KEY_CAT_STATUS = "com.lorvozo.mobilecrmclient.BUNDLE_KEY_CAT_STATUS";
	private static final String BUNDLE_KEY_CAT_LASTUPDATE = "com.lorvozo.mobilecrmclient.BUNDLE_KEY_CAT_LASTUPDATE";
	private static final String ITEMS_FRAG_TAG = "com.lorvozo.mobilecrmclient.ITEMS_FRAG_TAG";
	public static final String ID = "com.lorvozo.mobilecrmclient.ItemNavigatorFragment";
	/**
	 * Child fragment showing the items of the current category; it is reused from the child
	 * fragment manager by tag after recreation.
	 */
	private ItemsFragment _itemsFragment;
	private CategoryStack _catStack = new CategoryStack();
	/**
	 * True when a selection refresh is owed but could not run yet; onResume performs it and clears
	 * it.
	 */
	private boolean _pendingUpdate;
	/**
	 * Category passed in through the fragment arguments; it is the lowest level the back button
	 * may return to.
	 */
	private Category _baseCat;
	
	@Override
	public String getTagId() {
		return ID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so category changes are seen for the
		// whole life of the fragment, even while it has no view.
		registerReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Apearence apearance = AppUtils._currAppState._appearence;
		View view = inflater.inflate(AppUtils.getRes("layout","fragment_item_navigator"), container, false);
		
		view.findViewById(AppUtils.getRes("id","prev_cat_button")).setBackgroundDrawable(AppUtils.getRoundedRectDrawable(apearance._generalButtonColor,10));
		
		view.findViewById(AppUtils.getRes("id","item_nav_layout1")).setBackgroundDrawable(AppUtils.getRoundedRectDrawable(apearance._generalAlterBackgroundColor, 10));
		
		view.findViewById(AppUtils.getRes("id","item_nav_layout2")).setBackgroundColor(AppUtils.adjustAlpha(apearance._generalAlterBackgroundColor, 0.7f));
		
		((TextView)view.findViewById(AppUtils.getRes("id", "curr_view_textView"))).setTextColor(apearance._generalAlterFontColor);
		((TextView)view.findViewById(AppUtils.getRes("id", "total_items_textView"))).setTextColor(apearance._generalAlterFontColor);
		
		ImageView iv = (ImageView)view.findViewById(AppUtils.getRes("id","item_navigator_background"));
		AppUtils.setBackgroundForModel(BLUtils.getModel(1), iv);
				
		ImageButton btn = (ImageButton)view.findViewById(AppUtils.getRes("id","prev_cat_button"));
		btn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				updatePrev();}});
		
		//find items fragment or create it if missing
		 _itemsFragment = (ItemsFragment)getChildFragmentManager().findFragmentByTag(ITEMS_FRAG_TAG);	
		 if(_itemsFragment == null)
		 {
			_itemsFragment = new ItemsFragment(); 
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		    ft.add(AppUtils.getRes("id","navigator_items_fragment_layout"), _itemsFragment,ITEMS_FRAG_TAG);
			ft.commit();
		 }
		
		// The saved stack is restored only if the categories have not been updated since it was
		// saved; otherwise it may hold categories that no longer exist, and the fragment starts
		// from the base category instead.
		if(savedInstanceState !=null)
		{
			long last = savedInstanceState.getLong(BUNDLE_KEY_CAT_LASTUPDATE);
			if(last == AppUtils._currAppState._lastCategoriesUpdate)
			{
				Object obj = savedInstanceState.getSerializable(BUNDLE_KEY_CAT_STATUS);
				if(obj !=null)
				{
					// The deserialized array is typed as Object[], so its elements are copied into
					// a Category[] before the stack is refilled.
					Category[] carr = Arrays.copyOf((Object[])obj,((Object[])obj).length,Category[].class);
					_catStack.update(carr);
				}
			}//if same
		}
		
		Serializable obj = null;
		Bundle b = getArguments();
		if(b !=null)
			obj = b.getSerializable(DisplayModelActivity.BUNDLE_FRAG_INIT_OBJ);
		if(obj !=null && (obj instanceof Category))
			_baseCat = (Category)obj;
		
		// The base category is pushed only when nothing was restored, so a restored path is kept.
		if(_baseCat !=null && _catStack.peek() == null)
			_catStack.push(_baseCat);
		
		_pendingUpdate = true;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(_pendingUpdate)
		{
			_pendingUpdate = false;
			// The top is popped and then passed in, because updateSubCatSelection pushes its
			// argument again; the net effect leaves the stack as it was and redraws it.
			Category cat = _catStack.pop();
			updateSubCatSelection(cat);
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
		bm.unregisterReceiver(_receiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty stack saves nothing, and the restore path then falls back to the base category.
		if(_catStack.peek() !=null)
		{
			outState.putSerializable(BUNDLE_KEY_CAT_STATUS, _catStack.ToArray());
			outState.putLong(BUNDLE_KEY_CAT_LASTUPDATE, AppUtils._currAppState._lastCategoriesUpdate);
		}
	}

	public void animateSubCatButton()
	{
		
	}
	//On prev cat button click
	private void updatePrev()
	{
		// Drops the current category, then pops its parent so that updateSubCatSelection can push
		// it back. For example, the stack [A, B, C] becomes [A] before B is passed in, and ends as
		// [A, B] unless A and B are reported as siblings.
		_catStack.pop();
		Category prev = _catStack.pop();
		updateSubCatSelection(prev);
	}
	
	private void updateSubCatSelection(Category cat)
	{
		Category[] cats = AppUtils._currAppState.getCategories();
		
		// When the new category is a sibling of the top, it replaces the top, so selecting across
		// one level keeps a single entry for that level instead of growing the stack.
		boolean are_sibs = ItemUtils.areSiblings(cat, _catStack.peek(), cats);
		
		if(are_sibs)
			_catStack.pop(); // get rid of last cat
		
		_catStack.push(cat); //push this one
		
		//if its a sibling update only if need to refresh child list
		if(!are_sibs || cat._children.size() >0 )
			updateSubCategoryList(cats);
		
		//now set the title bar for this category
		_itemsFragment.setItemsToShow(cat);
		setViews();
	}
	
	private void updateSubCategoryList(Category[] cats)
	{
		// The gallery shows the children of the top if it has any, otherwise its siblings, and the
		// parentless categories when the stack is empty.
		Category curr = _catStack.peek();
		Category[] subs = null;
		if(curr != null)
		{
			if(curr._children.size() >0)
				subs = ItemUtils.getCatChildren(curr); //if has kids will treat them as the subcats
			else
				subs = ItemUtils.getCatSiblings(curr, cats); //no kids? then show siblings
		}else
			subs = ItemUtils.getParentlessCats(cats);  //null mean show parentless
		
		Gallery gallery = (Gallery)getView().findViewById(AppUtils.getRes("id","category_gallery"));
		
		final CatagoryListAdaptor adaptor = new CatagoryListAdaptor(subs);
		gallery.setAdapter(adaptor);
		// Each gallery click goes back through updateSubCatSelection, so clicks follow the same
		// stack rules as the back button.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category cat = adaptor.getItem(position);
				updateSubCatSelection(cat);}});
	}
	
	private void setViews()
	{
		buildCatTitleView();
		buildItemTitleView();
	}
	
	private void buildCatTitleView()
	{
		Category curr = _catStack.peek();
		ImageButton button = (ImageButton)getView().findViewById(AppUtils.getRes("id","prev_cat_button"));
		
		// The button is disabled when there is no current category or when the current category
		// has the base category's _id; in every other case going back is possible.
		if(!((curr == null && _baseCat == null) || (_baseCat!=null && curr == null) || (_baseCat!=null && curr !=null && _baseCat._id == curr._id))
				)
			{
				button.setEnabled(true);
				button.setAlpha(1.0f);
			}
			else
			{
				button.setEnabled(false);
				button.setAlpha(0.6f);
			}
	}
	
	private void buildItemTitleView()
	{
		Category curr = _catStack.peek();
		ImageView catImage = (ImageView)getView().findViewById(AppUtils.getRes("id", "curr_cat_imageView"));
		TextView textView = (TextView)getActivity().findViewById(AppUtils.getRes("id","curr_view_textView"));
		
		// With no current category the image is set with id 0 and the title is cleared.
		if(curr !=null)
		{
			AppUtils.handleImage(catImage, null, curr._imageId, AppUtils._imageCache, true);
			textView.setText(curr._name);
		}
		else
		{
			AppUtils.handleImage(catImage, null,0, AppUtils._imageCache, true);
			textView.setText(null);
		}
		
		TextView numItems = (TextView)getView().findViewById(AppUtils.getRes("id","total_items_textView"));
		numItems.setText(Integer.toString(_itemsFragment.getItemsLength()) + " " + getString(AppUtils.getRes("string","items")));
	}
	
	private void registerReceivers()
	{
		IntentFilter filter = 	new IntentFilter(ItemUtils.CATEGORIES_CHANGED);
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
				
		bm.registerReceiver(_receiver, filter); 		
	}

	private Receiver _receiver = new Receiver();
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// On a change the path is discarded, and the base category is kept only if it still
			// exists in the new category set.
			if(intent.getAction().compareTo(ItemUtils.CATEGORIES_CHANGED)==0)
			{
				//reset categories
				_catStack.clear();
				
				if(_baseCat !=null)
				{
					if(AppUtils._currAppState.getCategory(_baseCat._id)==null)
						_baseCat = null;
				}
				
				if(_baseCat !=null)
					_catStack.push(_baseCat);
				
				//categories have changed - update selection -see if we can
				if(isAdded() && getView() != null)
				{
					Category cat = _catStack.pop();
					updateSubCatSelection(cat);
				}else //not ready yet!!
				{
					_pendingUpdate = true;
				}
			}//if right action
		}
	}
	
	//a class that aids as a stack and has a simple ToArray function
	private class CategoryStack
	{
		private Stack<Category> _stack = new Stack<Category>();

		public Category pop()
		{
			Category ret = null;
			try
			{
				ret = _stack.pop();
			}
			catch(EmptyStackException ex){}
			return ret;
		}
		
		public void push(Category cat){if(cat!=null){_stack.push(cat);}}
		
		public Category peek()
		{
			Category ret = null;
			try{ret = _stack.peek();}
			catch(EmptyStackException ex){}
			return ret;
		}
		
		public void clear()
		{
			try{ _stack.clear();}
			catch(EmptyStackException ex){}
		}

		/**
		 * Elements are added bottom first, matching the order ToArray writes, so a save and
		 * restore round trip keeps the same top.
		 */
		public void update(Category[] carr) {
			_stack.clear();
			if(carr !=null)
			{
				for(int i=0;i<carr.length;i++)
					_stack.add(carr[i]);
			}
		}
		
		/**
		 * Returns null for an empty stack rather than an empty array; otherwise index 0 holds the
		 * bottom of the stack and the last index holds the top.
		 */
		public Category[] ToArray()
		{
			if(_stack.size() ==0)
				return null;
			else
			{
				Category[] ret = new Category[_stack.size()];
				for(int i=0;i<ret.length;i++)
					ret[i] =_stack.elementAt(i);
				
				return ret;
			}
		}
	}
}
