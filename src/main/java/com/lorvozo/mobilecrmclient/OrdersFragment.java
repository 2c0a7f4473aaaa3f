/*
 * Shows the orders kept in the app state as a sorted list styled from the current appearance. When
 * the view is created it registers for the orders-changed broadcast and asks BLUtils.updateOrders
 * for new data. The list itself is first built in onResume through a pending flag. Later
 * broadcasts rebuild it at once, or set the flag when the view is not available. The receiver
 * stays registered from onCreateView to onDestroyView.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;

import java.util.Arrays;

public class OrdersFragment extends ModelFragment
{
    public static final String ID = "com.lorvozo.mobilecrmclient.OrdersFragment";

    private Receiver _receiver;
    /**
     * Set when the list needs rebuilding but the view cannot be used yet; onResume rebuilds the
     * list and clears the flag.
     */
    private boolean _pendingUpdate = false;

    public OrdersFragment()
    {
        // One receiver instance so that registering and unregistering match.
        _receiver = new Receiver();
    }

    @Override
    public String getTagId()
    {
        return OrdersFragment.ID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(AppUtils.getRes("layout", "fragment_orders"), container, false);

        Apearence app = AppUtils._currAppState._appearence;
        ImageView img = (ImageView)view.findViewById(AppUtils.getRes("id", "orders_background"));
        Model model = BLUtils.getModel(5);

        AppUtils.setBackgroundForModel(model, img);

        ListView ordersListView = (ListView)view.findViewById(AppUtils.getRes("id", "orders_listView"));
        // The alter background colour at 0.4 alpha lets the background image show through the
        // list.
        ordersListView.setBackgroundColor(AppUtils.adjustAlpha(app._generalAlterBackgroundColor, 0.4f));
        ordersListView.setDivider(new ColorDrawable(app._generalBorderColor));
        ordersListView.setDividerHeight(2);

        // Registered before updateOrders is called so a change broadcast it triggers is received.
        registerReceivers();
        // getView() is still null until this method returns, so the first list build is deferred
        // to onResume.
        _pendingUpdate = true;
        BLUtils.updateOrders();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(_pendingUpdate)
        {
            this.setOrdersAdaptor();
            _pendingUpdate = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(_receiver);
    }

    private void setOrdersAdaptor()
    {
        AppState appState = AppUtils._currAppState;
        Order[] orders = appState.getOrders();

        // Sorts by Order's natural ordering; a null array is passed on, and OrdersAdapter then
        // reports 0 rows.
        if(orders != null)
            Arrays.sort(orders);

        OrdersAdapter ordersListAdapter = new OrdersAdapter(orders, this.getActivity());
        // Needs the fragment's view, so this runs only from onResume or when the receiver has
        // checked that the view exists.
        ListView ordersListView = (ListView)this.getView().findViewById(AppUtils.getRes("id","orders_listView"));
        ordersListView.setAdapter(ordersListAdapter);
    }

    private void registerReceivers()
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter intentFilter = new IntentFilter(ItemUtils.ORDERS_CHANGED_ACTION);
        broadcastManager.registerReceiver(_receiver, intentFilter);
    }

    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A compareTo result of 0 means the action string matches exactly.
            if (intent.getAction().compareTo(ItemUtils.ORDERS_CHANGED_ACTION) == 0)
            {
                // Refresh the list only if the view is active, otherwise defer it
                if(!OrdersFragment.this.isAdded() || OrdersFragment.this.getView() == null)
                    _pendingUpdate = true;
                else
                    OrdersFragment.this.setOrdersAdaptor();
            }
        }
    }
}
