/*
 * Renders an array of items as list cells, each with a name, the first image and up to three small
 * status marks. The marks are favourite, ordered, and coupon or else sale. The four mark bitmaps
 * are decoded and scaled once in the constructor from models 10, 5, 6 and 2, then reused for every
 * cell. `getView` reuses recycled cells, applies the appearance colours only when a cell is first
 * inflated, and refreshes the content and marks on every call.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

public class ItemListAdaptor extends BaseAdapter
{
	/**
	 * May be null, which `getCount` reports as zero rows.
	 */
	private Item[] 		 		_items;
	private Bitmap				_favoriteBitmap;
	private Bitmap				_orderBitmap;
	private Bitmap				_couponBitmap;
	private Bitmap				_saleBitmap;
	
	private Context 	 		_context;
	
	public ItemListAdaptor(Item[] items)
	{
		// Uses the application context, so inflating and loading resources do not depend on any
		// activity.
		_context = MyApplication.getAppContext();
		
		_items = items;
		
		//get icons info
		_favoriteBitmap = getBitmapForModel(BLUtils.getModel(10));
		_orderBitmap = getBitmapForModel(BLUtils.getModel(5));		
		_couponBitmap = getBitmapForModel(BLUtils.getModel(6));
		_saleBitmap = getBitmapForModel(BLUtils.getModel(2));		
	}

	@Override
	public int getCount() 
	{
		return _items == null ? 0 : _items.length;
	}

	@Override
	public Item getItem(int position) 
	{
		return _items[position];
	}

	@Override
	public long getItemId(int position) 
	{
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Apearence appearence = AppUtils._currAppState._appearence;
		
		Item item = getItem(position);
			
		// Colours are set only on first inflation; recycled cells keep them.
		if(convertView == null)
		{            			
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(AppUtils.getRes("layout", "item_list_cell"), null);
			
			View containerView = convertView.findViewById(AppUtils.getRes("id", "item_cell_container"));
			containerView.setBackgroundColor(appearence._generalBorderColor);
			
			TextView tv = (TextView)convertView.findViewById(AppUtils.getRes("id", "item_cell_name"));
			tv.setBackgroundColor(appearence._generalButtonColor);
			tv.setTextColor(appearence._generalButtonFontColor);
		}
		
		//last element - need to scroll a little - add extra
		if(getCount() - 1 == position)
			convertView.setPadding(0, 0, 0, 125); //left top right bottom
		else
			convertView.setPadding(0, 0, 0, 0); //left top right bottom
		
		//Item name        	
		TextView name = (TextView)convertView.findViewById(AppUtils.getRes("id", "item_cell_name"));
		name.setText(item._name);
		
		//Image - if any
		ImageView iv = (ImageView)convertView.findViewById(AppUtils.getRes("id", "item_cell_imageView"));
		
		// Items with images load only their first id through the shared image cache; others show
		// the default "item" drawable.
		if(item._imageIds != null)
			AppUtils.handleImage(iv, null, item._imageIds[0], AppUtils._imageCache, true);
		else
			iv.setImageResource(AppUtils.getRes("drawable", "item"));
			        	        	
    	//set icon marks
    	ImageView iv1 = (ImageView)convertView.findViewById(AppUtils.getRes("id", "item_cell_icon_imageView1"));
    	ImageView iv2 = (ImageView)convertView.findViewById(AppUtils.getRes("id", "item_cell_icon_imageView2"));
    	ImageView iv3 = (ImageView)convertView.findViewById(AppUtils.getRes("id", "item_cell_icon_imageView3"));
    	setMarksForItem(item, iv1, iv2, iv3);
		
		
		return convertView;
	}

	/**
	 * Fills slots from left to right: favourite, then ordered, then coupon or, without a coupon,
	 * sale. At most three marks are placed, so the index never exceeds 2; e.g. a favourite,
	 * ordered item with a coupon uses all three slots.
	 */
	private void setMarksForItem(Item item, ImageView iv1, ImageView iv2, ImageView iv3)
	{
		AppState appState = AppUtils._currAppState;
		
		//first reset
		iv1.setImageBitmap(null);
		// Every slot is cleared first, because a recycled cell may still show another item's
		// marks.
		iv2.setImageBitmap(null);
		iv3.setImageBitmap(null);
		
		ImageView[] ivArr = new ImageView[3];
		ivArr[0] = iv1;
		ivArr[1] = iv2;
		ivArr[2] = iv3;
		
		int index = 0;
		
		if(appState.itemIsFavorite(item._id))
		{
			ivArr[index].setImageBitmap(_favoriteBitmap);
			index++;
		}
		
		if(appState.getOrderedQuantity(item._id) > 0)
		{
			ivArr[index].setImageBitmap(_orderBitmap);
			index++;
		}
		
		//get coupon if any
		if(ItemUtils.getCouponForItem(item) != null)
		{
			ivArr[index].setImageBitmap(_couponBitmap);
		}
		else
		{
			//get sale if any
			if(ItemUtils.getSaleForItem(item) != null)
			{
				ivArr[index].setImageBitmap(_saleBitmap);
			}
		}		
	}
	
	/**
	 * Returns null for a missing model, which leaves that mark blank. Otherwise it decodes the
	 * model's icon bytes, or its default drawable when there are none, and scales the result to a
	 * 20 dp square, e.g. (int)40.5 = 40 px at density 2.0.
	 */
	private Bitmap getBitmapForModel(Model model)
	{
		Bitmap bmp = null;
		
		if(model != null)
		{
			Bitmap decodedByte = null;
			if((model._icon != null) && (model._icon.length > 0))			
				decodedByte = BitmapFactory.decodeByteArray(model._icon, 0, model._icon.length, null);			
			else
			{
				String defIcon = AppUtils.getDefaultModelResStr(model._id);
				decodedByte = BitmapFactory.decodeResource(_context.getResources(), AppUtils.getRes("drawable", defIcon));
			}
			
			//scale to list size
			final float scale = _context.getResources().getDisplayMetrics().density;
			int btnSize = (int) ((20.0f * scale) + 0.5f);			
			
			bmp = Bitmap.createScaledBitmap(decodedByte, btnSize, btnSize, false);
		}		
		
		return bmp;
	}
}
