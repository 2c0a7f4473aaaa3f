/*
 * Adapts an array of sales to a list or grid of cells, each showing the sale header and an image.
 * Appearance colors and rounded backgrounds are applied only when a cell is first inflated, so a
 * recycled cell keeps the styling it was created with. Only the text and image are set on every
 * call.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

public class SalesListAdapter extends BaseAdapter {

	private Context _context;
	private Sale[] _sales;
	
	public SalesListAdapter(Context context, Sale[] sales) {
			
		_context = context;
		_sales = sales;
	}
	
	@Override
	public int getCount() {		
		// A null array counts as empty.
		return _sales == null ? 0 : _sales.length;
	}

	@Override
	public Sale getItem(int position) {
		// Has no bounds check; position must be between 0 and getCount() minus 1.
		return _sales[position];
	}

	@Override
	public long getItemId(int position) {		
		// The position serves as the id, so ids change if the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Apearence appearence= AppUtils._currAppState._appearence;
		Sale sale = getItem(position);
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Then inflate the layout for the list item
			convertView = inflater.inflate(AppUtils.getRes("layout", "sales_list_cell"), null);
			View cont = convertView.findViewById(AppUtils.getRes("id", "sale_cell_container"));
			cont.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(
					appearence._generalButtonColor, 10));
			
			final float radius = 10;
			// Eight radii give the x and y pairs for the top-left, top-right, bottom-right and
			// bottom-left corners, so the top corners stay square and the bottom corners round by
			// 10.
			float radii[] = {0,0,0,0, radius,radius,radius,radius}; 
			ShapeDrawable nameBackSh = new ShapeDrawable(new RoundRectShape(radii, null, null));
			nameBackSh.getPaint().setColor(appearence._generalAlterBackgroundColor);
			nameBackSh.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
			
			TextView nameVal = (TextView)convertView.findViewById(AppUtils.getRes("id", "sale_cell_name"));
			nameVal.setTextColor(appearence._generalAlterFontColor);
			nameVal.setBackgroundDrawable(nameBackSh);			
		    
		}
		    
	    TextView nameVal = (TextView)convertView.findViewById(AppUtils.getRes("id", "sale_cell_name"));
	    nameVal.setText(sale._saleHeader);
	    
	    //handle the image
        ImageView imageHolder = (ImageView)convertView.findViewById(AppUtils.getRes("id", "sale_cell_imageView"));
        // An image id of 0 means no image. The fallback drawable is set explicitly so that a
        // recycled cell does not keep the previous sale's picture.
        if (sale._imageId != 0)
        	AppUtils.handleImage(imageHolder, null, sale._imageId, AppUtils._imageCache, true);
        else
        {
        	imageHolder.setImageResource(AppUtils.getRes("drawable", "sale"));
        }
        
	    return convertView;
	}

}
