/*
 * Shows every sale from the current app state in a grid. Tapping a sale opens SaleActivity with it
 * and records it in history. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so it hears SALES_CHANGED while a view exists. A broadcast redraws at once when
 * the view is attached; otherwise it sets the pending flag that onResume consumes. onCreateView
 * always sets that flag, so the first fill happens on the first onResume after each view creation.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;

public class SalesListFragment extends ModelFragment {
	
	public static final String ID = "com.lorvozo.mobilecrmclient.SalesListFragment";	
    public final static String SALES_CHANGED = "com.lorvozo.mobilecrmplatform.action.SALES_CHANGED";
    
    /**
     * Created in the constructor, so the same instance is registered and unregistered each time
     * the view is recreated.
     */
    private Receiver _receiver;
    private boolean	_pendingUpdate = false;
    
	public SalesListFragment() {
		_receiver = new Receiver();
	}

	@Override
	public String getTagId() {
		return ID;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
        View rootView = inflater.inflate(AppUtils.getRes("layout", "fragment_sales_list"), container, false);
        
        //set the background
    	ImageView salesBg = (ImageView)rootView.findViewById(AppUtils.getRes("id", "sales_background"));
    	AppUtils.setBackgroundForModel(BLUtils.getModel(2), salesBg);	    	    		        			
				
        registerReceivers();  		        		    
    	
        // A freshly inflated grid is empty, so a redraw is forced on the next onResume.
        _pendingUpdate = true;
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//refresh the layout
		if (_pendingUpdate) {
			DisplaySalesList();
			_pendingUpdate = false;
		}
		
	}	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());	    		
	    broadcastManager.unregisterReceiver(_receiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each call builds a new adapter from the current sales instead of updating the old one, and
	 * replaces the click listener.
	 */
	private void DisplaySalesList() {
		
		AppState curState = AppUtils._currAppState;
		final Sale[] sales = curState.getSales();
		
		GridView productsGrid = (GridView)getView().findViewById(AppUtils.getRes("id", "sales_gridView"));
		final SalesListAdapter adapter = new SalesListAdapter(this.getActivity(), sales);
		productsGrid.setAdapter(adapter);
		productsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Sale sale = adapter.getItem(position);
				//open the sale in an activity
    			Bundle bundle = new Bundle();
                // The sale goes under the extras key SaleActivity reads on first creation.
                bundle.putSerializable(SaleActivity.BUNDLE_SALE, sale);
                
        		Intent i = new Intent(getActivity(), SaleActivity.class);
        		i.putExtras(bundle);
        		// Show the activity 
        		startActivity(i);
        		
        		// The sale is added to history after the activity is launched.
        		AppUtils._history.addSale(sale._id);
			}		 
		});
		
	}	
	
	private class Receiver extends BroadcastReceiver {    
        @Override
        public void onReceive(Context context, Intent intent) {
        	// compareTo returning 0 means the action matches exactly.
        	if (intent.getAction().compareTo(SalesListFragment.SALES_CHANGED) == 0) {
            	if (isAdded() && getView() != null) {
    				DisplaySalesList();        		
    			} else
    			{
    				_pendingUpdate = true;
    			}    			      		
        	}
        }
	}	
	
    private void registerReceivers() {
    	 
    	// Uses LocalBroadcastManager, so only in-process senders such as SaleFragment's favorite
    	// click can trigger a redraw.
    	LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());	    	
    	IntentFilter filter = new IntentFilter(SalesListFragment.SALES_CHANGED);
    	broadcastManager.registerReceiver(_receiver, filter);				
    	
	}	
	
}
