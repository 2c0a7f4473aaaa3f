/*
 * Hosts the order fragment, which shows one order picked by the order date passed in the launching
 * intent's extras. While the activity is resumed it listens for the connection-check broadcast. If
 * the app data failed to load but the connection now works, it offers a reload dialog. onResume
 * and onPause also report to MyApplication, which counts visible activities to detect moves to and
 * from the background.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

public class OrderActivity extends ActionBarActivity
{
    /**
     * Built once in onCreate so the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private Receiver _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The language is set before the layout is inflated so its strings resolve in the chosen
        // locale.
        AppUtils.setLanguage();
        _receiver = new Receiver();
        setContentView(AppUtils.getRes("layout", "activity_order"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppState appState = AppUtils._currAppState;

        // Business branding is applied only once general info has loaded; otherwise the action bar
        // keeps its default look.
        if(AppUtils._currAppState._genInfo != null)
            appState._appearence.setActionBar(getSupportActionBar(), getResources(), appState._genInfo._businessName);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // together with its state.
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();

            if(extras != null)
            {
                // The order date serves as the order's key; if the key is absent, getLong returns
                // 0.
                long orderDate = extras.getLong(ItemUtils.ORDER_BUNDLE);
                // The fragment is declared in the layout, so it exists once setContentView has
                // run.
                OrderFragment orderFragment = (OrderFragment)getSupportFragmentManager().findFragmentById(AppUtils.getRes("id", "order_fragment"));
                orderFragment.setOrderToDisplay(orderDate);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerReceivers();
        // Each onResume must be matched by an onPause so the visible-activity counter in
        // MyApplication stays balanced.
        MyApplication.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The counter is decremented three seconds later on a background thread, so moving between
        // activities does not look like going to the background.
        MyApplication.onPause();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(_receiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    private void registerReceivers()
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
        broadcastManager.registerReceiver(_receiver, intentFilter);
    }

    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A compareTo result of 0 means the action string matches exactly.
            if (intent.getAction().compareTo(CheckConnIntentService.ACTION_CONN_CHECKED) == 0)
            {
                // Defaults to false when the extra is missing, so no dialog is shown.
                boolean connectionOk =  intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);

                // If the app did not load correctly and the connection is ok, then we show a dialog to try again
                if(!AppUtils._currAppState.getLoadedOk() && connectionOk)
                {
                    String title = context.getString(AppUtils.getRes("string", "working_connection"));
                    String content = context.getString(AppUtils.getRes("string", "attempt_update_content"));
                    AppUtils.showReloadDialog(OrderActivity.this, title, content);
                }
            }
        }
    }
}
