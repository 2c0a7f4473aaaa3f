/*
 * Lists orders as cells showing the open or sent state, the order's _status text, the number of
 * item lines, the total price and the date. Tapping a cell opens OrderActivity for that order. The
 * context the caller passes is used for inflating, for strings and for starting the activity. Each
 * bound order is stored as the cell's tag, so the click handler reads whichever order the recycled
 * cell currently shows.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;

public class OrdersAdapter extends BaseAdapter
{
    private Order[] _orders;
    /**
     * Used to start OrderActivity without FLAG_ACTIVITY_NEW_TASK, so an activity context is
     * expected; OrdersFragment passes its activity.
     */
    private Context _context;

    public OrdersAdapter(Order[] orders, Context context)
    {
        _context = context;
        _orders = orders;
    }

    @Override
    public int getCount()
    {
        return _orders == null ? 0 : _orders.length;
    }

    @Override
    public Order getItem(int index)
    {
        return _orders[index];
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
        final Order order = getItem(position);

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(AppUtils.getRes("layout", "orders_list_cell"), null);

            TextView statusTv = (TextView)convertView.findViewById(AppUtils.getRes("id","status"));
            statusTv.setTextColor(app._generalTitleColor);

            TextView boStatusTv = (TextView)convertView.findViewById(AppUtils.getRes("id","bo_status"));
            boStatusTv.setTextColor(app._generalAlterFontColor);

            TextView totalItemsTv = (TextView)convertView.findViewById(AppUtils.getRes("id","total_items"));
            totalItemsTv.setTextColor(app._generalAlterFontColor);

            TextView totalPriceTv = (TextView)convertView.findViewById(AppUtils.getRes("id","total_price"));
            totalPriceTv.setTextColor(app._generalTitleColor);

            TextView orderDateTv = (TextView)convertView.findViewById(AppUtils.getRes("id","order_date"));
            orderDateTv.setTextColor(app._generalAlterFontColor);
        }

        TextView statusTv = (TextView)convertView.findViewById(AppUtils.getRes("id","status"));
        // _open selects the "open" label, otherwise the "sent" label.
        statusTv.setText(order._open ? _context.getString(AppUtils.getRes("string","open")) :
                                               _context.getString(AppUtils.getRes("string","sent")));

        TextView boStatusTv = (TextView)convertView.findViewById(AppUtils.getRes("id","bo_status"));
        boStatusTv.setText(order._status);

        // An open order with no status yet shows a placeholder; setText with a resource id loads
        // the string itself.
        if(order._open && order._status == null)
            boStatusTv.setText(AppUtils.getRes("string","order_not_sent_yet"));

        TextView totalItemsTv = (TextView)convertView.findViewById(AppUtils.getRes("id","total_items"));
        // Counts item lines, not units: 2 of one item and 5 of another gives 2.
        int itemTypes = order._orderedItems.size();
        totalItemsTv.setText(_context.getString(AppUtils.getRes("string","total_item_type"), itemTypes));

        TextView totalPriceTv = (TextView)convertView.findViewById(AppUtils.getRes("id","total_price"));
        double totalPrice = ItemUtils.getOrderPrice(order);
        totalPriceTv.setText(_context.getString(AppUtils.getRes("string","total_price"), totalPrice));

        TextView orderDateTv = (TextView)convertView.findViewById(AppUtils.getRes("id","order_date"));
        // Formats as day/month/two-digit year; the same _date is the key passed on click.
        orderDateTv.setText(DateFormat.format("dd/MM/yy", order._date).toString());

        // Save the order object
        convertView.setTag(order);

        // The listener is replaced on every bind but reads the tag, so it opens the order
        // currently bound to the cell.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Order curOrder = (Order)view.getTag();
                Bundle bundle = new Bundle();
                // OrderActivity reads this key to choose which order to display.
                bundle.putLong(ItemUtils.ORDER_BUNDLE, curOrder._date);

                Intent orderActivity = new Intent(_context, OrderActivity.class);
                orderActivity.putExtras(bundle);

                _context.startActivity(orderActivity);
            }
        });

        return convertView;
    }
}
