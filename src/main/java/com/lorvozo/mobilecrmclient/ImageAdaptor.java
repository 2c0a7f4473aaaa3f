/*
 * Feeds a list or grid with one image cell per id in the given array. Each image is loaded through
 * AppUtils.handleImage with the supplied cache and that cell's progress bar.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * {@link ImageAdaptor} extends the {@link BaseAdapter} class to
 * handle the resolution of the data sent to the list or grid view
 * that will show images by their ids.
 */
public class ImageAdaptor extends BaseAdapter {
	private int[] _imagesIds;
    private Context _context;
    private ImageCache _cache;
	
	public ImageAdaptor(Context c, int[] imageIds, ImageCache cache) {
		_context = c;
		_imagesIds = imageIds;
		_cache = cache;
	}

	@Override
	public int getCount() {
		return _imagesIds.length;
	}

	@Override
	public Integer getItem(int position) {
		return _imagesIds[position];
	}

	@Override
	public long getItemId(int position) {
		// Adapter ids are simply the positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater in = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = in.inflate(AppUtils.getRes("layout", "image_list_cell"), null);
		}
		
		ProgressBar bar = (ProgressBar)convertView.findViewById(AppUtils.getRes("id", "image_progressBar"));
		// The progress bar is hidden and the old bitmap is cleared before loading, so a recycled
		// cell does not show the previous position's image or progress state. handleImage then
		// receives the bar.
		bar.setVisibility(View.INVISIBLE);
		
		ImageView imageView = (ImageView)convertView.findViewById(AppUtils.getRes("id", "image_imageView"));
		imageView.setImageBitmap(null);
		AppUtils.handleImage(imageView, bar, getItem(position), _cache, false);
		return convertView;
	}
}
