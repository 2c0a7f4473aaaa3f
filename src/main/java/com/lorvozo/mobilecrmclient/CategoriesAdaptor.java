/*
 * Adapter that shows categories sorted by Category's natural ordering, each cell filled with the
 * category's _color and tagged with its Category object. Sorting happens in place, so the caller's
 * array is reordered too. setCategories swaps in a new array, which is sorted the same way, and
 * calls notifyDataSetChanged to redraw the view. A null array shows zero cells.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Category;

import java.util.Arrays;

public class CategoriesAdaptor  extends BaseAdapter  {
	
	private Category[] _categories;	  
	private Context _context;
	
	public CategoriesAdaptor(Category[] catagories) {
		super();
		_context = MyApplication.getAppContext();
		// Arrays.sort needs Category to be Comparable. Skipping null or empty arrays keeps the
		// adapter usable before any data has loaded.
		if (catagories != null && catagories.length > 0)
			Arrays.sort(catagories);
		_categories = catagories;
	}
	
	public void setCategories(Category[] catagories) {
		if (catagories != null && catagories.length > 0)
			Arrays.sort(catagories);
		_categories = catagories;
		notifyDataSetChanged();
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
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		Apearence apearence = AppUtils._currAppState._appearence;
		Category cat = getItem(index);
		View v = convertView;
		// The font color is applied only when a cell is inflated; recycled cells keep the color
		// set then, so changes to the appearance reach only newly created cells.
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(AppUtils.getRes("layout","category_cell"), null);
            TextView cat_name = (TextView)v.findViewById(AppUtils.getRes("id", "category_name_textView"));
            cat_name.setTextColor(apearence._generalFontColor);
        }		
		TextView cat_name = (TextView)v.findViewById(AppUtils.getRes("id", "category_name_textView"));
		cat_name.setText(cat._name);
		v.setBackgroundColor(cat._color);
		// The Category is stored as the view's tag so code holding only the cell view can get back
		// its category.
		v.setTag(cat);		
		return v;
	}

}
