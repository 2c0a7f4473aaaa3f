/*
 * Feeds an array of models to a list view as rounded cells showing each model's name, an icon and
 * a watermark image. getView reuses recycled cells. Theme colours from the shared app state are
 * applied only when a cell is first inflated. The background colour, name and images of each model
 * are bound again on every call. A null array gives an empty list.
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

public class ModelListAdapter extends BaseAdapter
{
    private Model[] _models;
    /**
     * Read from the application-wide static when the adapter is built, so MyApplication.onCreate
     * must already have run.
     */
    private Context _context = MyApplication.getAppContext();

    public ModelListAdapter(Model[] models)
    {
        _models = models;
    }

    @Override
    public int getCount()
    {
        return _models == null ? 0 : _models.length;
    }

    @Override
    public Model getItem(int index)
    {
        // No bounds check here; the list asks only for positions below getCount.
        return _models[index];
    }

    @Override
    public long getItemId(int index)
    {
        // The position doubles as the id, so ids do not follow a model if the array order changes.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Model model = getItem(position);
        AppState appState = AppUtils._currAppState;

        // Border and name colours are the same for every cell, so they are set once per inflated
        // view and a recycled view keeps them.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(AppUtils.getRes("layout", "model_list_cell"), null);

            //Border
            View border = convertView.findViewById(AppUtils.getRes("id", "model_list_cell_border"));
            border.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(appState._appearence._generalBorderColor, 7));

            TextView nameTv = (TextView)convertView.findViewById(AppUtils.getRes("id", "model_list_cell_name"));
            nameTv.setTextColor(appState._appearence._generalButtonFontColor);
        }

        View container = convertView.findViewById(AppUtils.getRes("id", "model_list_cell_container"));
        // Set on every bind because the colour varies per model and a recycled cell still carries
        // the previous model's colour.
        container.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(model._buttonBackgroundColor, 7));

        TextView nameTv = (TextView)convertView.findViewById(AppUtils.getRes("id", "model_list_cell_name"));
        nameTv.setText(model._name);

        ImageView icon = (ImageView)convertView.findViewById(AppUtils.getRes("id", "model_list_cell_imageView1"));
        ImageView watermark = (ImageView)convertView.findViewById(AppUtils.getRes("id", "model_list_cell_imageView2"));

        // Icon bytes are decoded on every bind, and the one bitmap fills both the icon and the
        // watermark.
        if(model._icon != null && model._icon.length > 0)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(model._icon, 0, model._icon.length, null);
            icon.setImageBitmap(bitmap);
            watermark.setImageBitmap(bitmap);
        }
        else
        {
            // With no icon bytes, the fallback drawable is chosen from the model id.
            icon.setImageDrawable(AppUtils.getDefaultModelDrawable(model._id));
            watermark.setImageDrawable(AppUtils.getDefaultModelDrawable(model._id));
        }

        return convertView;
    }
}
