/*
 * Shows one item's details and lets the user move between items, mark the item as a favourite,
 * order it, send a message about it and share it. The item comes from the saved bundle or, on
 * first creation, from the host activity's intent. The `_item` field is the shared state: it is
 * replaced on swipe, saved on rotation and read at click time by every icon handler. Filling the
 * view is deferred through `_pendingUpdate` until `onResume`, and it is repeated whenever an
 * ITEMS_CHANGED local broadcast arrives. Each fill rebuilds the icon row from the models that
 * `BLUtils.getModel` returns for ids 10, 5 and 3, and from the appearance flags.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;
import com.facebook.widget.FacebookDialog;

import java.io.Serializable;
import java.util.Date;

/**
 * A fragment showing the details of a single item, with icons for
 * favorites, ordering, messaging and sharing.
 */
public class ItemDetailsFragment extends Fragment 
{
	/**
	 * The item currently displayed; it is null until a bundle or the intent supplies one.
	 */
	private Item _item;
	private Receiver _receiver = new Receiver();
	/**
	 * Set when the view needs a refresh it cannot get yet; `onResume` clears it and redraws.
	 */
	private 	boolean 	_pendingUpdate = false;
	/**
	 * Supplied from outside through `setImageCache` and possibly null; then a tapped image is
	 * never looked up, so no viewer opens.
	 */
	private ImageCache _cache;

	/**
	 * Key under which `onSaveInstanceState` stores `_item` and `onCreateView` reads it back.
	 */
	private static final String BUNDLE_CURR_ITEM = "com.lorvozo.mobilecrmplatform.BUNDLE_CURR_ITEM";
	
	/**
	 * Registers for ITEMS_CHANGED here rather than in onCreateView, and unregisters in onDestroy. A
	 * broadcast that arrives while the view is torn down then only sets _pendingUpdate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//register for data changes
		registerReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Get apearance
		final Apearence appearence = AppUtils._currAppState._appearence;

		//inflate default UI components from asset XML file
		View rootView = inflater.inflate(AppUtils.getRes("layout", "fragment_item_details"), container, false);

		ImageView ivBackground = (ImageView) rootView.findViewById(AppUtils.getRes("id", "item_details_background"));
		ivBackground.setBackgroundColor(appearence._generalBackgroundColor);
		
		ListView lvItemImage = (ListView)rootView.findViewById(AppUtils.getRes("id", "item_image_listView"));
		// The image list uses the alternate background colour passed through `adjustAlpha` with
		// factor 0.4.
		lvItemImage.setBackgroundColor(AppUtils.adjustAlpha(appearence._generalAlterBackgroundColor, 0.4f));
		
		//check for item info
		Serializable itemSerData = null;
		// A saved bundle takes precedence over the intent, so after recreation the item the user
		// swiped to is shown rather than the one the activity was started with.
		if(savedInstanceState != null)		
			itemSerData = savedInstanceState.getSerializable(BUNDLE_CURR_ITEM);
		else 
		{
			Intent intent = getActivity().getIntent();
			if(intent != null)
				itemSerData = intent.getSerializableExtra(ItemUtils.ITEM_EXTRA);		
		}
		
		// With neither source holding an item, `_item` keeps its current value and
		// `setItemToDisplay` returns without drawing while it is null.
		if(itemSerData != null)
			_item = (Item)itemSerData;		
		
		//set swipe detector
		OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(getActivity()) 
		{
	        // A left swipe moves to the item `ItemUtils` reports as previous; when that is null
	        // the display stays unchanged.
	        public void onSwipeLeft() 
	        {
	        	Item previousItem = ItemUtils.getPreviousItem(_item);
	        	if(previousItem != null)
	        	{
	        		_item = previousItem;
	        		setItemToDisplay(getView());	        		
	        	}
	        }
	        public void onSwipeRight() 
	        {
	        	Item nextItem = ItemUtils.getNextItem(_item);
	        	if(nextItem != null)
	        	{
	        		_item = nextItem;
	        		setItemToDisplay(getView());	        		
	        	}
	        }
	    };
	    
	    // The same listener goes on the root and on the image list and both icon layouts, so a
	    // swipe that starts over any of them is handled.
	    rootView.setOnTouchListener(swipeListener);
	    lvItemImage.setOnTouchListener(swipeListener);
	    LinearLayout iconsBackground = (LinearLayout)rootView.findViewById(AppUtils.getRes("id", "icons_background"));
	    iconsBackground.setOnTouchListener(swipeListener);
	    LinearLayout iconsContainer = (LinearLayout)rootView.findViewById(AppUtils.getRes("id", "icons_container"));
	    iconsContainer.setOnTouchListener(swipeListener);
	    
		// The first fill waits for `onResume`, where `getView()` returns this root; `getView()` is
		// still null here, so filling now would return early.
		_pendingUpdate = true;
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Saves the item on screen, including one reached by swiping.
		outState.putSerializable(BUNDLE_CURR_ITEM, _item);
	}
	
	@Override
	public 	void 	onResume()	
	{
		super.onResume();
		if(_pendingUpdate)
		{
			_pendingUpdate = false;
			setItemToDisplay(getView());
		}
	}
	
	@Override
	public 	void 	onPause()	
	{		
		super.onPause();
	}
	
	@Override
	public 	void 	onDestroy()	
	{
		super.onDestroy();
		// Pairs with the registration in `onCreate`; after this no ITEMS_CHANGED broadcast reaches
		// the fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_receiver);
	}

	public void setImageCache(ImageCache cache)
	{
		_cache = cache;
	}
	
	/**
	 * Fills every label from `_item`, sets the image list and rebuilds the icon row; callers are
	 * `onResume`, the swipe handlers and the receiver.
	 */
	private void 	setItemToDisplay(View rootView)
	{
		// Null before the view is created or after it is destroyed.
		if(rootView == null)
			return;
		
		if(_item == null)
			return;
		
		Apearence appearence = AppUtils._currAppState._appearence;
		int fontColor = appearence._generalFontColor;
		// Label backgrounds use the general background colour passed through `adjustAlpha` with
		// factor 0.7.
		int bkgndColor = AppUtils.adjustAlpha(appearence._generalBackgroundColor, 0.7f);
		
		//find category
		Category category = AppUtils._currAppState.getCategory(_item._categoryId);
		// Without a matching category, the category view is not touched and keeps its previous
		// text and visibility.
		if(category != null)
		{
			//set category
			setTextView(rootView, category._name, "item_category", "item_title_background", fontColor, bkgndColor);	
		}
		
		//set name
		setTextView(rootView, _item._name, "item_name", "item_title_background", fontColor, bkgndColor);
		
		//set descripiton
		setTextView(rootView, _item._description, "item_description", "item_description_background", 
					fontColor, bkgndColor);

		//set size
		setTextView(rootView, _item._size, "item_size", "item_size_background", fontColor, bkgndColor);

		//set color
		setTextView(rootView, _item._color, "item_color", "item_color_background", fontColor, bkgndColor);
		
		// set price		
		String itemPrice = ItemUtils.getItemPriceStr(_item);		
		setTextView(rootView, itemPrice, "item_price", "item_price_background", 
				fontColor, bkgndColor);
		
		//get image
		if(_item._imageIds != null)
		{			
			ListView lv = (ListView)rootView.findViewById(AppUtils.getRes("id", "item_image_listView"));
			ImageAdaptor ia = new ImageAdaptor(getActivity(), _item._imageIds, _cache);
			lv.setAdapter(ia);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// The adapter's items are image ids; the tapped id followed by
					// `AppUtils.getImageType(false)` forms the cache key.
					Integer imgId= (Integer)parent.getAdapter().getItem(position);
					byte[] byteArr = null;
					if(_cache != null)
						byteArr = _cache.getBitmapFromCache(imgId.toString() + AppUtils.getImageType(false));
					
					// The viewer is started only with bytes already in the cache; a miss does
					// nothing.
					if(byteArr != null)
					{
						Bundle extras = new Bundle();
						extras.putByteArray(ImageViewActivity.BITMAP_EXTRA, byteArr);
						
						Intent intent = new Intent(getActivity(), ImageViewActivity.class);
						intent.putExtras(extras);
						
						startActivity(intent);
					}
				}
			});
		}	
		
		//build icons container
		LinearLayout iconContainer = (LinearLayout)rootView.findViewById(AppUtils.getRes("id", "icons_container"));		
		buildIconContainer(getActivity(), iconContainer);		
	}
	
	private void setTextView(View parentView,  String text, String textViewId, String backgroundViewId, int fontColor, int bkgndColor)
	{						
		TextView tv = (TextView) parentView.findViewById(AppUtils.getRes("id", textViewId));
		// Null or empty text hides the view with GONE so the layout closes the gap; the background
		// view is restyled only when there is text.
		if((text != null) && (text.length() != 0))
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
			tv.setTextColor(fontColor);
			
			View backgroundView = parentView.findViewById(AppUtils.getRes("id", backgroundViewId));
			// Rounded rectangle with radius 7 in the given colour.
			backgroundView.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(bkgndColor, 7.0f));
		}
		else		
			tv.setVisibility(View.GONE);		
	}
	
	private void buildIconContainer(Context context, LinearLayout iconContainer)
	{
		// Cleared first because every refresh appends buttons anew.
		iconContainer.removeAllViews();
		Apearence appearence = AppUtils._currAppState._appearence;
		
		// Model 10 gets the add-to-favourites button; a null model means no button.
		Model model = BLUtils.getModel(10);
		if(model != null)
		{
			ImageButton ib = addIconButton(context, iconContainer, model._icon, 
					AppUtils.getDefaultModelResStr(model._id));
			ib.setTag(model);
			
			ib.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Read at click time so the handler acts on the item showing when it is
					// tapped.
					Item item = _item;
					if(item != null)
					{
						//add it
						FavoriteItem fi = new FavoriteItem();
						fi._dateAdded = new Date().getTime();
						fi._itemId = item._id;						
						AppUtils._currAppState.addFavoriteItem(fi);
						
						// Greyed at once; the ITEMS_CHANGED broadcast below also reaches this
						// fragment's Receiver, which rebuilds the row and disables the button
						// again via `itemIsFavorite`.
						v.setEnabled(false);
						v.setAlpha(0.7f);
						
						LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(getActivity());
						
						//tell favorites that they changed
						Intent intentFav = new Intent();
						intentFav.setAction(FavoritesFragment.FAVORITES_CHANGED);
						localBM.sendBroadcast(intentFav);
						
						//tell items that they changed
						Intent intentItems = new Intent();
						intentItems.setAction(ItemUtils.ITEMS_CHANGED);
						localBM.sendBroadcast(intentItems);
						
						String msg = item._name + " - " + getString(AppUtils.getRes("string", "added_to_favorites"));
						AppUtils.showToast(getActivity(), msg);
					}
				}
			});
			
			//if item is favorite, disable button
			if(_item != null)
			{
				// An item already in favourites gets a disabled button at alpha 0.7, so it cannot
				// be added again from here.
				if(AppUtils._currAppState.itemIsFavorite(_item._id))
				{
					ib.setEnabled(false);
					ib.setAlpha(0.7f);
				}
			}
		}	
		
		//order item
		model = BLUtils.getModel(5);
		if(model != null)
		{
			ImageButton ib = addIconButton(context, iconContainer, model._icon, 
					AppUtils.getDefaultModelResStr(model._id));
						
			//if item is ordered already, display quantity
			Order order = AppUtils._currAppState.getCurrentOrder();	
			Item item = _item;
			if((order != null) && (item != null))
			{	
				// `_orderedItems` is keyed by item id; a hit redraws the icon with the quantity,
				// e.g. quantity 3 draws "3" in a circle over the icon.
				OrderedItem oi = order._orderedItems.get(item._id);
				if(oi != null)
				{					
					Bitmap icon = drawTextToBitmap(context, model._icon, AppUtils.getDefaultModelResStr(model._id), 
							Integer.toString(oi._quantity));

					ib.setImageBitmap(icon);
				}				
			}			

			ib.setTag(model);			
			ib.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Item item = _item;
					if(item != null)
					{
						Bundle args = new Bundle();
						args.putInt(OrderItemDialogFragment.ITEM_ID, item._id);
						OrderItemDialogFragment dialog = new OrderItemDialogFragment();
						dialog.setArguments(args);
						// The dialog receives only the item id under `ITEM_ID`.
						dialog.show(getActivity().getSupportFragmentManager(), OrderItemDialogFragment.ID);					
					}						
				}
			});
		}
			
		//send message
		if(!appearence._hideMessageIcon)
			if(BLUtils.getModel(3) != null)
			{
				// The message button appears only when the appearance does not hide it and model 3
				// exists; the icon falls back to the "send_message" drawable.
				ImageButton ib = addIconButton(context, iconContainer, appearence._messageIcon, "send_message");
				ib.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) 
					{
						onSendMessageClick(arg0);						
					}
				});
			}

		//share
		if(!appearence._hideFacebookIcon)
		{
			// Shown unless the appearance hides it; the icon falls back to the "facebook"
			// drawable.
			ImageButton ib = addIconButton(context, iconContainer, appearence._facebookIcon,
					"facebook");
			
			ib.setOnClickListener(new View.OnClickListener() 
			{						
				@Override
				public void onClick(View arg0) 
				{
					onShareClick(arg0);						
				}
			});
		}
	}
	
	private ImageButton addIconButton(Context context, LinearLayout iconContainer, byte[] iconImage, String defaultIcon)
	{
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding; at density 2.0, 60 dp gives (int)120.5 = 120 px per
		// side and 20 dp gives a 40 px left margin.
		int btnSize = (int) ((60.0f * scale) + 0.5f);
		int margin = (int) ((20.0f * scale) + 0.5f);
		
		ImageButton ib = new ImageButton(context);
		ib.setBackgroundDrawable(null);
		ib.setScaleType(ImageView.ScaleType.CENTER_CROP);							
		ib.setPadding(0, 0, 0, 0);				

		// Icon bytes win; a null or empty array falls back to the named drawable resource.
		if((iconImage != null) && (iconImage.length > 0))
		{
			Bitmap iconBitmap = ImageCache.byteArrToBitmap(iconImage);
			ib.setImageBitmap(iconBitmap);
		}
		else
		{
			Drawable drawable = context.getResources().getDrawable(AppUtils.getRes("drawable", defaultIcon));
			ib.setImageDrawable(drawable);			
		}				
					
		// Weight 0 keeps each button at its fixed square size.
		LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(btnSize, btnSize, 0);
		btnLayout.leftMargin = margin;
		ib.setLayoutParams(btnLayout);
		
		iconContainer.addView(ib);
		
		return ib;
	}
	
	 public void onSendMessageClick(View view)
	 {
		 SendMessageDialogFragment dialog = new SendMessageDialogFragment();
		 if(_item != null)
		 {
			 Bundle args = new Bundle();
			 // The message is the "interested_in" string, a space and the item name; without an
			 // item the dialog is shown with no arguments.
			 args.putString(SendMessageDialogFragment.BUNDLE_MESSAGE, getString(AppUtils.getRes("string", "interested_in")) + " " + _item._name);
			 dialog.setArguments(args);
		 }
		 
		 dialog.show(getActivity().getSupportFragmentManager(), SendMessageDialogFragment.ID);
	 }
		
	@SuppressWarnings("deprecation")
	public void onShareClick(View view) 
	{	
		// If the share dialog cannot be presented, only an error toast appears.
		if (!FacebookDialog.canPresentShareDialog(
				getActivity().getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
		{			
			AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "cannot_share_err_msg")));
		} 
		else 
		{
			GeneralInfo genInfo = AppUtils._currAppState._genInfo;		
			// Both general info (landing page, app name) and an item are needed; otherwise a share
			// error toast is shown.
			if((genInfo != null) && (_item != null))
			{
				FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(getActivity())
				.setLink(genInfo._facebookLandingPage +
						"?appGuid=" + getString(AppUtils.getRes("string", "mobileAppGuid")))
				.setName(_item._name)
				.setApplicationName(genInfo._facebookAppName)
				.setCaption(_item._description);
				
				//picture: first item image, else general image, else none
				if(_item._imageIds != null)
					builder.setPicture(AppUtils.buildImageUrl(_item._imageIds[0], true));
				else if(AppUtils._currAppState._genInfo._imageId > 0)
					builder.setPicture(AppUtils.buildImageUrl(AppUtils._currAppState._genInfo._imageId, true));
				else
					builder.setPicture(null); // do not set
				
				// `present()` returns a pending call that the host activity's `_uiHelper` tracks;
				// the cast requires the host to be an ItemActivity.
				FacebookDialog shareDialog = builder.build();

				((ItemActivity)getActivity())._uiHelper.trackPendingDialogCall(shareDialog.present());
			}
			else
			{
				AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "share_err_msg")));			
			}
		}	
	}
	
	/**
	 * Returns a new mutable copy of the icon with a translucent circle and the text centred on it;
	 * the decoded source bitmap is not drawn on.
	 */
	public Bitmap drawTextToBitmap(Context context, byte[] iconImage, String imageDefaultStr,  String text) 
	{	
		Apearence appearence = AppUtils._currAppState._appearence;
		
		final float scale = getResources().getDisplayMetrics().density;
		
		Bitmap bitmap = null;
		if((iconImage != null) && (iconImage.length > 0))	    
	    	bitmap = ImageCache.byteArrToBitmap(iconImage);
	    else
	    	bitmap = BitmapFactory.decodeResource(getResources(), AppUtils.getRes("drawable", imageDefaultStr));
	    
		
	    // `getConfig` can return null for some decoded bitmaps; ARGB_8888 is then used for the
	    // copy.
	    Bitmap.Config bitmapConfig = bitmap.getConfig();
	    // set default bitmap config if none
	    if(bitmapConfig == null) {
	      bitmapConfig = Bitmap.Config.ARGB_8888;
	    }
	    // resource bitmaps are imutable, 
	    // so we need to convert it to mutable one
	    bitmap = bitmap.copy(bitmapConfig, true);

	    Canvas canvas = new Canvas(bitmap);
	    
	    // Big circle
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(AppUtils.adjustAlpha(appearence._generalBackgroundColor, 0.8f));
	  //draw circle in the center
	    float circleRadius = (18 * scale + 0.5f);
	    // The circle is centred on the bitmap with radius 18 dp, e.g. 36.5 px at density 2.0.
	    int x = bitmap.getWidth()/2;
	    int y = bitmap.getHeight()/2;
	    canvas.drawCircle(x, y, circleRadius, paint);

	    // new antialised Paint
	    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // text color
	    paint.setColor(appearence._generalFontColor);
	    // text size in pixels
	    paint.setTextSize((int) (22 * scale + 0.5f));
	    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

	    // draw text to the Canvas center
	    Rect bounds = new Rect();
	    // Text is centred by its measured bounds: for a 120 px bitmap and text 30 px tall, the
	    // baseline y is (120+30)/2 = 75, and x is (120 − width)/2.
	    paint.getTextBounds(text, 0, text.length(), bounds);
	    x = (bitmap.getWidth() - bounds.width())/2;
	    y = (bitmap.getHeight() + bounds.height())/2;

	    canvas.drawText(text, x, y, paint);
	    
	    return bitmap;
	}
	
	/**
	 * Called from `onCreate`, so it depends on `getActivity()` being available there.
	 */
	private void registerReceivers()
	{
		//register receiver
		LocalBroadcastManager localBM = LocalBroadcastManager.getInstance(getActivity());
		
		IntentFilter intentFilter = new IntentFilter(ItemUtils.ITEMS_CHANGED);		
		localBM.registerReceiver(_receiver, intentFilter);
	}
	
	private class	Receiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, final Intent intent) 
		{			
			// Only ITEMS_CHANGED is acted on, which matches the single action in the filter.
			if(intent.getAction().compareTo(ItemUtils.ITEMS_CHANGED) == 0)
			{
				// Redraws at once when the fragment is attached and has a view; otherwise it
				// leaves the redraw to `onResume`.
				if((isAdded()) && (getView() != null))
					setItemToDisplay(getView());				
				else
					_pendingUpdate = true;
			}

		}		
	}
}
