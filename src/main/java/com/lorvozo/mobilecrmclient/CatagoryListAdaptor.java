/*
 * List adapter that shows each Category in the given order with its name and an image, reusing
 * recycled row views. The name is drawn in the appearance's _generalAlterFontColor. The image is
 * the bundled "category" drawable when _imageId is 0; otherwise it is loaded through
 * AppUtils.handleImage with the shared image cache. Item ids are simply row positions.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;

public class CatagoryListAdaptor extends BaseAdapter {
	
	private Category[] _categories;	  
	private Context _context;
	
	public CatagoryListAdaptor(Category[] catagories) {
		super();
		_context = MyApplication.getAppContext();
		_categories = catagories;
	}

	@Override
	public int getCount() {
		int ret = 0;
		if (_categories != null)
			ret = _categories.length;
		return ret;
	}

	@Override
	public Category getItem(int index) {
		return _categories[index];
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Color, text and image are set on every call, because a recycled convertView still shows the
	 * previous row's content.
	 */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		Apearence apearence = AppUtils._currAppState._appearence;
		Category cat = getItem(index);
		View v = convertView;
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(AppUtils.getRes("layout","category_list_cell"), null);
        }
		TextView tv = (TextView)v.findViewById(AppUtils.getRes("id", "category_cell_name"));
		tv.setTextColor(apearence._generalAlterFontColor);
		tv.setText(cat._name);
		ImageView iv = (ImageView)v.findViewById(AppUtils.getRes("id", "category_cell_imageView"));
		// An _imageId of 0 means the category has no image of its own.
		if (cat._imageId == 0)
			iv.setImageResource(AppUtils.getRes("drawable", "category"));
		else
			AppUtils.handleImage(iv, null, cat._imageId, AppUtils._imageCache, true);
		return v;
	}
}
