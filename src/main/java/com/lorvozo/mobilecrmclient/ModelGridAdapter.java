/*
 * Turns an array of models into grid cells, each showing the model's name and icon over a
 * background tinted from its button color. A cell is inflated from a layout only when none is
 * recycled, and its per-model fields are filled on every call.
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

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

public class ModelGridAdapter extends BaseAdapter
{
	private Model[] _models;
	/**
	 * The inflater comes from the application context rather than an activity, so cells are
	 * inflated with the application's theme.
	 */
	private Context _context = MyApplication.getAppContext();

	public ModelGridAdapter(Model[] models)
	{
		_models = models;
	}

	@Override
	public int getCount()
	{
		// A null array gives an empty grid.
		return _models == null ?
				0 : _models.length;
	}

	@Override
	public Model getItem(int position)
	{
		return _models[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Model m = getItem(position);
		AppState state = AppUtils._currAppState;
		// The font color is set only at inflation because it is the same for every cell; the name,
		// image and background differ per model and are set on every call.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(AppUtils.getRes("layout",
					"model_grid_cell"), null);

			// set content view properties
			TextView tv = (TextView) convertView.findViewById(AppUtils
					.getRes("id", "model_grid_cell_name"));
			tv.setTextColor(state._appearence._generalAlterFontColor);

		}
		// Every cell, recycled ones too, gets a half-transparent copy of the model's button color.
		convertView.setBackgroundColor(AppUtils.adjustAlpha(
				m._buttonBackgroundColor, 0.5f));
		// set content view details
		TextView tv = (TextView) convertView.findViewById(AppUtils.getRes("id",
				"model_grid_cell_name"));
		tv.setText(m._name);
		ImageView iv = (ImageView) convertView.findViewById(AppUtils.getRes(
				"id", "model_grid_cell_imageView"));
		
		// set icon
		if (m._icon != null && m._icon.length > 0)
		{
			Bitmap b = BitmapFactory.decodeByteArray(m._icon, 0,
					m._icon.length, null);
			iv.setImageBitmap(b);
		} else
			iv.setImageDrawable(AppUtils.getDefaultModelDrawable(m._id));
		return convertView;
	}

}
