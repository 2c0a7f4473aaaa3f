/*
 * Shows the items of one order as cells with name, unit price text, quantity, line total and
 * image. A recycled cell keeps the theme colours it was given at inflation, and its values are
 * bound again on each call. An item with a positive image id is loaded through
 * AppUtils.handleImage using the shared image cache; any other item shows the bundled item
 * drawable.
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
import com.lorvozo.mobilecrmclient.bussinessobjects.OrderedItem;

public class OrderedItemsAdapter extends BaseAdapter
{
    private OrderedItem[] _orderedItems;
    /**
     * Taken from the application-wide static when the adapter is built, so the application must
     * already be created.
     */
    private Context _context = MyApplication.getAppContext();

    public OrderedItemsAdapter(OrderedItem[] orderedItems)
    {
        _orderedItems = orderedItems;
    }

    @Override
    public int getCount()
    {
        return _orderedItems == null ? 0 : _orderedItems.length;
    }

    @Override
    public OrderedItem getItem(int index)
    {
        return _orderedItems[index];
    }

    @Override
    public long getItemId(int index)
    {
        // Always 0; rows are not told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Apearence app = AppUtils._currAppState._appearence;
        OrderedItem orderedItem = getItem(position);

        // Colours come from the current appearance and are the same for every row, so they are
        // applied only on inflation.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(AppUtils.getRes("layout", "ordered_item_cell"), null);

            TextView nameTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_name"));
            nameTv.setTextColor(app._generalTitleColor);

            TextView priceTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_price"));
            priceTv.setTextColor(app._generalFontColor);

            TextView quantityTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_quantity"));
            quantityTv.setTextColor(app._generalFontColor);

            TextView priceTotalTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_price_total"));
            priceTotalTv.setTextColor(app._generalAlterFontColor);
        }

        TextView nameTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_name"));
        nameTv.setText(orderedItem._name);

        TextView priceTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_price"));
        String priceStr = orderedItem._priceDescStr;
        // With no price description, the price_with_currency resource is formatted with 0.0
        // instead.
        priceStr = priceStr == null ? _context.getString(AppUtils.getRes("string", "price_with_currency"), 0.0) : priceStr;
        priceTv.setText(priceStr);

        TextView quantityTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_quantity"));
        // The quantity resource is a format string filled with the item quantity.
        quantityTv.setText(_context.getString(AppUtils.getRes("string", "quantity"), orderedItem._quantity));

        TextView priceTotalTv = (TextView)convertView.findViewById(AppUtils.getRes("id","ordered_item_price_total"));
        // Example: quantity 3 at a final unit price of 2.5 gives 7.5, which is then formatted
        // through the total_price resource.
        double totalPrice = orderedItem._quantity * orderedItem._finalUnitPrice;
        priceTotalTv.setText(_context.getString(AppUtils.getRes("string", "total_price"), totalPrice));

        ImageView img = (ImageView)convertView.findViewById(AppUtils.getRes("id","ordered_item_imageView"));

        // An image id of 0 or below means the item has no image of its own.
        if(orderedItem._imageId > 0)
            AppUtils.handleImage(img, null, orderedItem._imageId, AppUtils._imageCache, true);
        else
            img.setImageResource(AppUtils.getRes("drawable", "item"));

        return convertView;
    }
}
