/*
 * Builds the grid of a user's favorites from the shared application state and shows each entry in
 * one of three cell layouts. The constructor gathers favorite records for items, coupons and
 * sales, sorts them, and looks up the business object for each one. getView inflates a layout per
 * object type and attaches click and long-click listeners once per inflated cell, then binds text
 * and image on every call. Clicks open the matching detail screen, and long clicks remove the
 * favorite from the app state and from this adapter's list before redrawing.
 */
package com.lorvozo.mobilecrmclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.Favorite;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteCoupon;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteItem;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteSale;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

import java.util.ArrayList;
import java.util.Collections;

/**
 * {@link FavoritesAdaptor} extends {@link BaseAdapter} class to
 * customize the features of the {@link GridView} that will eventually display the
 * favorites collection of the user.
 */
public class FavoritesAdaptor extends BaseAdapter {
	/**
	 * Holds the resolved Item, Coupon and Sale objects in sorted favorite order. Positions used by
	 * getView and stored in view tags index into this list, and long clicks shrink it in place.
	 */
	@SuppressLint("UseSparseArrays")
	private ArrayList<Object> _favorites = new ArrayList<Object>();
	/**
	 * Used to inflate cell layouts and to start the detail activities from the click listeners.
	 */
	private Context _context;
		
	public FavoritesAdaptor(Context c) {
		_context = c;
		AppState currState = AppUtils._currAppState;
		ArrayList<Favorite> favs = new ArrayList<Favorite>();
		// Each of the three favorite maps may be null or empty, and only non-empty ones
		// contribute, so a missing category is simply left out.
		if (currState._favoriteItems != null && currState._favoriteItems.size() > 0) {
			favs.addAll(currState._favoriteItems.values());
		}
		
		if (currState._favoriteCoupons != null && currState._favoriteCoupons.size() > 0) {
			favs.addAll(currState._favoriteCoupons.values());
		}
		
		if (currState._favoriteSales != null && currState._favoriteSales.size() > 0) {
			favs.addAll(currState._favoriteSales.values());
		}
		
		// With no favorites at all, the list stays empty and getCount reports 0.
		if (favs.size() == 0) {
			return;
		} else {
			// Sorting uses Favorite's natural ordering across all three kinds together, so items,
			// coupons and sales can be mixed in the grid.
			Collections.sort(favs);
			for (Favorite f : favs) {
				Object currObj = null;
				if (f instanceof FavoriteItem) {
					currObj = currState.getItem(((FavoriteItem)f)._itemId);
				} else if (f instanceof FavoriteCoupon) {
					currObj = currState.getCoupon(((FavoriteCoupon)f)._couponId);
				} else if (f instanceof FavoriteSale) {
					currObj = currState.getSale(((FavoriteSale)f)._saleId);
				}
						
				// A favorite whose object can no longer be found in the app state yields null here
				// and is dropped, so the grid can hold fewer entries than there are favorites.
				if (currObj != null) {
					_favorites.add(currObj);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return _favorites.size();
	}
	
	@Override
    public int getItemViewType(int position) {
        Object obj = _favorites.get(position);
        if (obj instanceof Item) {
        	return 0;
        } else if (obj instanceof Coupon) {
        	return 1;
        } else {
        	return 2;
        }
    }
	
	@Override
    public int getViewTypeCount() {
        // Must match the three distinct values returned by getItemViewType.
        return 3;
    }


	@Override
	public Object getItem(int index) {
		return _favorites.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);
		AppState currState = AppUtils._currAppState;
		
		// Layout, colors and listeners are set up only when a cell is first inflated. Because
		// getItemViewType keeps recycled views to one object type, a reused convertView already
		// has the right layout and listeners.
		if (convertView == null) {
			LayoutInflater in = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (obj instanceof Item) {
				convertView = in.inflate(AppUtils.getRes("layout", "favorite_item"), null);
				
				View v = convertView.findViewById(AppUtils.getRes("id", "favorite_item_container"));
				v.setBackgroundColor(currState._appearence._generalBorderColor);
				
				TextView tV = (TextView)convertView.findViewById(AppUtils.getRes("id", "favorite_item_name"));
				tV.setBackgroundColor(currState._appearence._generalButtonColor);
				tV.setTextColor(currState._appearence._generalButtonFontColor);
					
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is attached once per inflated cell, and the cell can later
						// show another position, so the current position is read from the tag set
						// at the end of getView.
						int position = (Integer)v.getTag();
						Item i = (Item)getItem(position);
						
						Bundle b = new Bundle();
						b.putSerializable(ItemUtils.ITEM_EXTRA, i);
						
						Intent intent = new Intent(_context, ItemActivity.class);
						intent.putExtras(b);
						_context.startActivity(intent);
						
						AppUtils._history.addItem(i._id);
					}
				});
				
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int position = (Integer)v.getTag();
						Item item = (Item)getItem(position);
						
						// Removes the favorite from the app state first, then from this list by
						// position. notifyDataSetChanged then redraws the grid, so later entries
						// shift down by one and getView retags them.
						AppUtils._currAppState.removeFavoriteItem(item._id);
						_favorites.remove(position);
						notifyDataSetChanged();
						
						return true;
					}
				});
			} else if (obj instanceof Coupon) {
				convertView = in.inflate(AppUtils.getRes("layout", "favorite_coupon"), null);
				
				View v = convertView.findViewById(AppUtils.getRes("id", "favorite_coupon_container"));
				v.setBackgroundColor(currState._appearence._generalBorderColor);
								
				TextView tV = (TextView)convertView.findViewById(AppUtils.getRes("id", "favorite_coupon_title"));
				tV.setBackgroundColor(currState._appearence._generalButtonColor);
				tV.setTextColor(currState._appearence._generalButtonFontColor);
				
				convertView.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						Coupon cpn = (Coupon)getItem(position);
						
						Model model = BLUtils.getModel(6); //Get coupon model
						
						Bundle bun = new Bundle();
						bun.putSerializable(DisplayModelActivity.BUNDLE_CURR_MODEL, model);
						// The detail activity receives both the model to display and the coupon as
						// its initial object.
						bun.putSerializable(DisplayModelActivity.BUNDLE_FRAG_INIT_OBJ, cpn);
						
						Intent intent = new Intent(_context, DisplayModelActivity.class);
						intent.putExtras(bun);
						_context.startActivity(intent);
					}
				});
				
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int position = (Integer)v.getTag();
						Coupon cpn = (Coupon)getItem(position);
						
						AppUtils._currAppState.removeFavoriteCoupon(cpn._id);
						_favorites.remove(position);
						notifyDataSetChanged();
						
						return true;
					}
				});
			} else if (obj instanceof Sale) {
				convertView = in.inflate(AppUtils.getRes("layout", "favorite_sale"), null);
				
				View v = convertView.findViewById(AppUtils.getRes("id", "favorite_sale_container"));
				// The container becomes a rounded rectangle with radius 10 in the button color,
				// and the name label gets its own shape below.
				v.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(currState._appearence._generalButtonColor, 10f));
				
				// RoundRectShape reads eight radii as x/y pairs for top-left, top-right,
				// bottom-right and bottom-left, so this rounds only the two bottom corners, with
				// radius 10, and leaves the top square.
				float[] outPixels = new float[] {0, 0, 0, 0, 10, 10, 10, 10};
				ShapeDrawable sDrawabl = new ShapeDrawable(new RoundRectShape(outPixels, null, null));
				sDrawabl.getPaint().setColor(currState._appearence._generalAlterBackgroundColor);
				sDrawabl.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
				
				TextView tV = (TextView)convertView.findViewById(AppUtils.getRes("id", "favorite_sale_name"));
				tV.setTextColor(currState._appearence._generalAlterFontColor);
				tV.setBackgroundDrawable(sDrawabl);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer)v.getTag();
						Sale sale = (Sale)getItem(pos);
						
						Bundle b = new Bundle();
						b.putSerializable(SaleActivity.BUNDLE_SALE, sale);
			
						Intent intent = new Intent(_context, SaleActivity.class);
						intent.putExtras(b);
						_context.startActivity(intent);
						
						AppUtils._history.addSale(sale._id);
					}
				});
				
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int position = (Integer)v.getTag();
						Sale sale = (Sale)getItem(position);
						
						AppUtils._currAppState.removeFavoriteSale(sale._id);
						_favorites.remove(position);
						notifyDataSetChanged();
						
						return true;
					}
				});
			}
		}
		
		// Binding runs for new and recycled cells alike, so the text and image always match this
		// position's object.
		if (obj instanceof Item) {
			Item item = (Item)getItem(position);
			setItem(convertView, item);
		} else if (obj instanceof Coupon) {
			Coupon coupon = (Coupon)getItem(position);
			setCoupon(convertView, coupon);
		} else if (obj instanceof Sale) {
			Sale sale = (Sale)getItem(position);
			setSale(convertView, sale);
		}
		
		// Setting the tag on every call keeps the position read by the click listeners current,
		// even when this view was recycled from another position.
		convertView.setTag(position);
		return convertView;
	}
	
	private void setItem(View v, Item item) {
		//When we recycle a view we have to reset it here
		TextView tx = (TextView)v.findViewById(AppUtils.getRes("id", "favorite_item_name"));
		tx.setText(item._name);
		
		ImageView imageView = (ImageView)v.findViewById(AppUtils.getRes("id", "favorite_item_imageView"));
		// Only the first image id is shown, and items without image ids get the bundled item
		// drawable instead.
		if (item._imageIds != null) {
			AppUtils.handleImage(imageView, null, item._imageIds[0], AppUtils._imageCache, true);
		} else {
			imageView.setImageResource(AppUtils.getRes("drawable", "item"));
		}
	}
	
	private void setCoupon(View v, Coupon coupon) {
		TextView t = (TextView)v.findViewById(AppUtils.getRes("id", "favorite_coupon_title"));
		t.setText(coupon._title);

		ImageView image = (ImageView)v.findViewById(AppUtils.getRes("id", "favorite_coupon_imageView"));
		// getBitmap can return null, and setImageBitmap(null) then clears any image a recycled
		// cell still showed.
		Bitmap b = getBitmap(coupon._imageData);
		image.setImageBitmap(b);
	}
	
	private void setSale(View v, Sale sale) {
		TextView t = (TextView)v.findViewById(AppUtils.getRes("id", "favorite_sale_name"));
		t.setText(sale._saleHeader);
		
		ImageView image = (ImageView)v.findViewById(AppUtils.getRes("id", "favorite_sale_imageView"));
		// An image id of 0 marks a sale without an image, so the bundled sale drawable is shown.
		if (sale._imageId != 0) {
			AppUtils.handleImage(image, null, sale._imageId, AppUtils._imageCache, true);
		} else {
			image.setImageResource(AppUtils.getRes("drawable", "sale"));
		}
	}
	
	/**
	 * Decodes the coupon's embedded bytes and returns null for null or empty data. On
	 * OutOfMemoryError it requests garbage collection and retries once, returning null if the
	 * retry also runs out of memory.
	 */
	private Bitmap getBitmap(byte[] imageData) {
		Bitmap b = null;
		if (imageData != null && imageData.length != 0) {
			try {
				b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
			} catch (OutOfMemoryError e)  {
				System.gc();
				try {
					b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
				} catch (OutOfMemoryError ex) {}
			}
		}
		return b;
	}
}
