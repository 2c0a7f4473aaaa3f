/*
 * Shows an array of Coupon objects as list cells. Each cell is styled from the shared appearance
 * settings when it is first inflated, and its text, image and validity are refilled on every bind.
 * Under each cell a row of icon buttons is rebuilt: one opens a use-coupon dialog, an optional
 * second opens the coupon's category or item, and a third, present only when model 10 exists, adds
 * the coupon to favorites and broadcasts FAVORITES_CHANGED. Items, categories and favorites are
 * looked up in AppUtils._currAppState, and images in AppUtils._imageCache. Click handlers reach
 * the host activity through a weak reference and do nothing once it has been collected.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteCoupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CouponsAdapter extends BaseAdapter {
	
	/**
	 * May be null, which getCount treats as an empty list.
	 */
	private Coupon[] _coupons;
	/**
	 * The application context is used for inflation, resources, toasts and broadcasts, so the
	 * adapter itself does not hold the activity.
	 */
	private Context _context;
	/**
	 * Held weakly. Click handlers that show a dialog or start an activity fetch it at click time
	 * and skip the action if it has been collected.
	 */
	private WeakReference<ActionBarActivity> _activity;
	
	public CouponsAdapter(Coupon[] coupons, WeakReference<ActionBarActivity> activity){
		_coupons = coupons;
		_context = MyApplication.getAppContext();
		_activity = activity;
	}
	
	@Override
	public int getCount() {
		return _coupons == null ? 0 : _coupons.length;
	}

	@Override
	public Coupon getItem(int index) {		
		return _coupons[index];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Apearence ap = AppUtils._currAppState._appearence;
		
		Coupon coupon = getItem(position);
		
		// Colors and rounded backgrounds depend only on the appearance settings, not on the
		// coupon, so they are applied only to a freshly inflated view. A recycled view keeps the
		// styling it was given when it was created.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater)
	                _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(AppUtils.getRes("layout", "coupon_cell"), null);
		
			//title bar
			View title_bg_view = convertView.findViewById(AppUtils.getRes("id", "coupon_title_background"));
			// The title strip uses the general background color at 70% alpha with a 7-unit corner
			// radius. The description and validity strips below use the alternate color the same
			// way.
			title_bg_view.setBackgroundDrawable(
					AppUtils.getRoundedRectDrawable(
							AppUtils.adjustAlpha(ap._generalBackgroundColor, 0.7f), 7.0f));
			
			TextView title_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_title_textView"));
			title_tv.setTextColor(ap._generalTitleColor);
			
			TextView discount_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_discount_textView"));
			discount_tv.setTextColor(ap._generalTitleColor);
			
			//desc background
			title_bg_view = convertView.findViewById(AppUtils.getRes("id", "coupon_desc_background"));
			title_bg_view.setBackgroundDrawable(
					AppUtils.getRoundedRectDrawable(
							AppUtils.adjustAlpha(ap._generalAlterBackgroundColor, 0.7f), 7.0f));
			
			TextView desc_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_desc_textView"));
			desc_tv.setTextColor(ap._generalAlterFontColor);
			
			//valid background
			title_bg_view = convertView.findViewById(AppUtils.getRes("id", "coupon_validity_background"));
			title_bg_view.setBackgroundDrawable(
					AppUtils.getRoundedRectDrawable(
							AppUtils.adjustAlpha(ap._generalAlterBackgroundColor, 0.7f), 7.0f));
			
			TextView valid_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_validity_textView"));
			valid_tv.setTextColor(ap._generalAlterFontColor);
		}
		
		// The coupon image is set on every bind, which replaces whatever image a recycled view was
		// still showing.
		RoundedImageDrawable rimg= new RoundedImageDrawable(coupon._imageData, 10f, 0);
		ImageView bg_img = (ImageView) convertView.findViewById(AppUtils.getRes("id", "coupon_cell_background"));
		bg_img.setBackgroundDrawable(rimg);

		TextView title_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_title_textView"));
		title_tv.setText(coupon._title);
		
		TextView discount_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_discount_textView"));
		String discountStr = getDiscountStr(coupon, _context);
		discount_tv.setText(discountStr);
		
		TextView desc_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_desc_textView"));
		desc_tv.setText(coupon._desc);
		
		TextView valid_tv= (TextView) convertView.findViewById(AppUtils.getRes("id", "coupon_validity_textView"));
		// getValidString returns null when neither date is positive. The whole validity strip is
		// then hidden with INVISIBLE, so it still takes up its space in the layout.
		String validStr = getValidString(coupon._fromDate, coupon._toDate, _context);
		if(validStr != null){
			convertView.findViewById(AppUtils.getRes("id", "coupon_validity_background")).setVisibility(View.VISIBLE);
			valid_tv.setText(validStr);
		}else{
			convertView.findViewById(AppUtils.getRes("id", "coupon_validity_background")).setVisibility(View.INVISIBLE);
		}
		
		//container for buttons
		LinearLayout icons_container = (LinearLayout) convertView.findViewById(AppUtils.getRes("id", "coupon_icons_container"));
		// The button row is cleared and rebuilt on every bind, so a recycled cell never keeps the
		// buttons or listeners of the coupon it showed before.
		buildIconContainer(icons_container, coupon);
		
		return convertView;
	}
	
	/**
	 * Adds buttons in this order: use, then category if _categoryId > 0, otherwise item if _itemId
	 * > 0, then favorites if model 10 exists. Each button stores an id in its tag as a boxed
	 * Integer, and the click handler reads that id back and casts it to Integer.
	 */
	private void buildIconContainer(LinearLayout icons_container_view, Coupon coupon){
		icons_container_view.removeAllViews();
		
		ImageButton ib = addIconButton(_context, icons_container_view, null, "use_coupon");
		ib.setTag(coupon._id);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				ActionBarActivity activity = _activity.get();
				if(activity != null){
					int coupon_id= (Integer) v.getTag();
					
					UseCouponDialogFragment dialog = new UseCouponDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putInt(UseCouponDialogFragment.USE_COUPON_ID, coupon_id);
				    dialog.setArguments(bundle);
				    dialog.show(activity.getSupportFragmentManager(), UseCouponDialogFragment.ID);
				}
			}
		});
		ib.setEnabled(true);
		
		
		// If the coupon is already in use, the use button is disabled and dimmed to 40% opacity.
		if(ItemUtils.couponInUse(coupon)){
			ib.setEnabled(false);
			ib.setAlpha(0.4f);
		}
		
		// The category wins: a coupon with both a positive category id and a positive item id gets
		// only the category button.
		if(coupon._categoryId > 0){
			byte[] cat_img = getCatImageData(coupon._categoryId);
			ib = addIconButton(_context, icons_container_view, cat_img, "category");
			ib.setTag(coupon._categoryId);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Context c = _activity.get();
					
					if(c != null){
						final int cat_id = (Integer) v.getTag();

						final Category cat = AppUtils._currAppState.getCategory(cat_id);

						if(cat != null){
							// Opens DisplayModelActivity with model 1 and passes the category as
							// the fragment init object. That activity forwards the object to its
							// fragment as arguments.
							Model model = BLUtils.getModel(1);
												
							Bundle bundle = new Bundle();
							bundle.putSerializable(DisplayModelActivity.BUNDLE_CURR_MODEL, model);
							bundle.putSerializable(DisplayModelActivity.BUNDLE_FRAG_INIT_OBJ, cat);
							
							Intent mapIt = new Intent(c, DisplayModelActivity.class);
							mapIt.putExtras(bundle);	
							c.startActivity(mapIt);
						}
					}
				}
			});		
		}else if(coupon._itemId > 0){
			byte[] item_img = getItemImageData(coupon._itemId);
			ib = addIconButton(_context, icons_container_view, item_img, "item");
			ib.setTag(coupon._itemId);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Context c = _activity.get();
					
					if(c != null){
						final int item_id = (Integer) v.getTag();
						
						Item item = AppUtils._currAppState.getItem(item_id);
						
						if(item != null){
							Bundle b = new Bundle();
							b.putSerializable(ItemUtils.ITEM_EXTRA, item);
							Intent it = new Intent(c, ItemActivity.class);
							it.putExtras(b);
							c.startActivity(it);
							// The item id is added to the history only after the item screen has
							// been started.
							AppUtils._history.addItem(item._id);
						}
					}
				}
			});
		}
		
		
		// The favorites button appears only when model 10 exists. Its icon comes from the model's
		// icon bytes, or from the model's default drawable name when those bytes are null or
		// empty.
		Model model = BLUtils.getModel(10);
		if(model != null){
			ib = addIconButton(_context, icons_container_view, model._icon, AppUtils.getDefaultModelResStr(model._id));
			ib.setTag(coupon._id);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int coupon_id = (Integer) v.getTag();
					// The coupon is fetched again by id at click time. If it no longer exists in
					// the current state, the click does nothing.
					Coupon coupon= AppUtils._currAppState.getCoupon(coupon_id);
					if(coupon!= null){
						FavoriteCoupon fc= new FavoriteCoupon();
						fc._dateAdded = new Date().getTime();
						fc._couponId = coupon_id;

						AppUtils._currAppState.addFavoriteCoupon(fc);
						// Disabled and dimmed to 70% after adding, so the same coupon cannot be
						// added twice from this cell. The check below gives the same look when the
						// row is rebuilt for a coupon that is already a favorite.
						v.setEnabled(false);
						v.setAlpha(0.7f);

						// The FAVORITES_CHANGED broadcast tells any registered listener that the
						// favorites set has grown.
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(_context);
				    	Intent intent = new Intent();
				    	intent.setAction(FavoritesFragment.FAVORITES_CHANGED);
				    	lbm.sendBroadcast(intent);
				    	
				    	String toast_str = coupon._title + " - "
				    			+ _context.getString(AppUtils.getRes("string", "added_to_favorites"));
				    	AppUtils.showToast(_context, toast_str);
					}
				}
			});
			
			if(AppUtils._currAppState.couponIsFavorite(coupon._id)){
				ib.setEnabled(false);
				ib.setAlpha(0.7f);
			}
		}
	}
	
	/**
	 * Creates a square 60dp button with a 20dp left margin and appends it to the container. Adding
	 * 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 60*1.5+0.5 = 90.5 gives
	 * 90px and 20*1.5+0.5 = 30.5 gives 30px.
	 */
	private ImageButton addIconButton(final Context context, LinearLayout container, byte[] img, String default_res_name){
		float scale = context.getResources().getDisplayMetrics().density;
		int dimensionInDp = 60;
		int dimensionInPixel = (int) (dimensionInDp * scale + 0.5f);
		
		int marginInDp = 20;
		int marginInPixel = (int) (marginInDp * scale + 0.5f);
		
		//create button
		final ImageButton ib = new ImageButton(context);
    	ib.setBackgroundDrawable(null);
    	ib.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	ib.setPadding(0, 0, 0, 0);
		
		//set image
		if(img != null && img.length > 0){
			Bitmap button_bm = ImageCache.byteArrToBitmap(img);
			ib.setImageBitmap(button_bm);
		}else{
			//default img
			Resources res = context.getResources();
			Drawable drawable = res.getDrawable(AppUtils.getRes("drawable", default_res_name));
			ib.setImageDrawable(drawable);
		}
		
		//add to linear layout
		LinearLayout.LayoutParams wrapper_lp = new LinearLayout.LayoutParams(
				dimensionInPixel, 
				dimensionInPixel, 
				0);
		// The weight of 0 in the params above keeps each button at its fixed pixel size rather
		// than sharing leftover width. The left margin also spaces the first button from the
		// container's start.
		wrapper_lp.leftMargin = marginInPixel;
		ib.setLayoutParams(wrapper_lp);
		
		container.addView(ib);
		return ib;
	}
	
	/**
	 * Returns cached image bytes for the category, or null if the category is missing, its image
	 * id is 0, or the cache holds no non-empty entry. The cache key is the image id followed by
	 * the suffix from AppUtils.getImageType(true).
	 */
	public byte[] getCatImageData(int cat_id){
		byte[] bm_bytes = null;
		Category cat = AppUtils._currAppState.getCategory(cat_id);
		if(cat != null && cat._imageId != 0){
			bm_bytes = AppUtils._imageCache.getBitmapFromCache(cat._imageId + AppUtils.getImageType(true));
			if(bm_bytes == null || bm_bytes.length == 0){
				bm_bytes = null;
			}
		}
		return bm_bytes;
	}
	
	/**
	 * Same lookup as getCatImageData, using only the item's first image id. Returns null when the
	 * item is missing or has no image ids.
	 */
	public byte[] getItemImageData(int item_id){
		byte[] bm_bytes = null;
		Item item = AppUtils._currAppState.getItem(item_id);
		if(item != null && item._imageIds != null && item._imageIds.length != 0){
			bm_bytes = AppUtils._imageCache.getBitmapFromCache(item._imageIds[0] + AppUtils.getImageType(true));
			if(bm_bytes == null || bm_bytes.length == 0){
				bm_bytes = null;
			}
		}
		return bm_bytes;
	}
	
	/**
	 * Decodes the bytes with default options. On OutOfMemoryError it asks for a garbage collection
	 * and retries once. Returns null for null or empty input, or when the retry also runs out of
	 * memory.
	 */
	private Bitmap getBitmap(byte[] blobData){
		Bitmap bm = null;
        if(blobData != null && blobData.length != 0){
			BitmapFactory.Options options = null;
			try{
				bm = BitmapFactory.decodeByteArray(blobData, 0, blobData.length, options);
			}catch(OutOfMemoryError oome){
				System.gc();
				try {
					bm = BitmapFactory.decodeByteArray(blobData, 0, blobData.length, options);
				} catch (OutOfMemoryError innerOome) {
				}
			}
        }
		return bm;
	}
	
	/**
	 * Checks the item before the category, the opposite of the button row, and within each a
	 * positive price wins over a positive discount. Returns null for a null coupon, when neither
	 * id is positive, when the linked object is missing, or when price and discount are both ≤ 0.
	 * Example: _itemId 5 found, _price 0, _discount 15 gives coupon_item_discount filled with 15
	 * and the item's name.
	 */
	private String getDiscountStr(Coupon coupon, Context context){
		String discountStr = null;
		
		if(coupon == null){
			return null;
		}
		
		if(coupon._itemId > 0){
			Item it = AppUtils._currAppState.getItem(coupon._itemId);
			if(it != null){
				if(coupon._price > 0){
					discountStr = context.getString(
						AppUtils.getRes("string", "coupon_item_price"), 
						coupon._price, 
						it._name);
				}else if(coupon._discount > 0){
					discountStr = context.getString(
						AppUtils.getRes("string", "coupon_item_discount"), 
						coupon._discount, 
						it._name);
				}
			}		
		}else if(coupon._categoryId> 0){
			final Category cat = AppUtils._currAppState.getCategory(coupon._categoryId);
			if(cat != null){
				if(coupon._price > 0){
					discountStr = context.getString(
						AppUtils.getRes("string", "coupon_category_price"), 
						coupon._price, 
						cat._name);
				}else if(coupon._discount > 0){
					discountStr = context.getString(
							AppUtils.getRes("string", "coupon_category_discount"), 
							coupon._discount, 
							cat._name);
				}
			}			
		}
		
		return discountStr;
	}
	
	/**
	 * Dates are epoch milliseconds shown as dd/MM/yyyy, and 0 means the bound is unset. Both set
	 * uses Valid_from_until, only from set uses Valid_from, and only to set uses Valid_until. Any
	 * other case, including both 0 or a negative value, returns null.
	 */
	private String getValidString(long fromDate, long toDate, Context context){
		String str = null;
		
		// Both strings are formatted up front, even when a branch below uses only one of them or
		// neither.
		String fromStr = DateFormat.format("dd/MM/yyyy", fromDate).toString();
		String toStr = DateFormat.format("dd/MM/yyyy", toDate).toString();
		
		if(fromDate > 0 && toDate > 0){
			str = context.getString(AppUtils.getRes("string", "Valid_from_until"), fromStr, toStr);
		}else if(fromDate > 0 && toDate == 0){
			str = context.getString(AppUtils.getRes("string", "Valid_from"), fromStr);
		}else if(fromDate == 0 && toDate > 0){
			str = context.getString(AppUtils.getRes("string", "Valid_until"), toStr);
		}
		
		return str;
	}
}
