/*
 * Shows the coupon list and starts a coupon refresh when the view is created and no refresh is
 * running. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * listens for COUPONS_CHANGED and progress updates. A coupon change rebuilds the adapter when a
 * view exists; otherwise it sets _pendingUpdate so that onResume rebuilds it. _progress also marks
 * a running refresh: nonzero shows the progress strip and stops another refresh from starting.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Coupon;

import java.lang.ref.WeakReference;

public class CouponsFragment extends ModelFragment {

	/**
	 * Set when the list must be rebuilt at the next onResume. onCreateView always sets it, so
	 * every new view gets filled.
	 */
	private boolean _pendingUpdate = false;
	/**
	 * 0 means idle. A received value of 100 is turned back into 0, which hides the progress strip.
	 */
	private int _progress = 0;
	private Receiver _receiver = new Receiver();
	
	public static final String COUPONS_CHANGED = "com.lorvozo.mobilecrmplatform.action.COUPONS_CHANGED";
	public static final String ID = "com.lorvozo.mobilecrmclient.CouponFragment";
	
	@Override
	public String getTagId(){
		return ID;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than onResume, so change broadcasts that arrive while the
		// fragment is paused can still set _pendingUpdate.
		registerReceivers();
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Apearence ap = AppUtils._currAppState._appearence;
		
        View rootView = inflater.inflate(AppUtils.getRes("layout", "fragment_coupons"), container, false);
        
      //background
    	ImageView img_v = (ImageView) rootView.findViewById(AppUtils.getRes("id", "coupon_background"));
    	AppUtils.setBackgroundForModel(BLUtils.getModel(6), img_v);
    	
    	//progressBar background
    	View pBar_bg_container = rootView.findViewById(AppUtils.getRes("id", "coupons_progressBar_background"));
    	pBar_bg_container.setBackgroundColor(ap._generalAlterBackgroundColor);
    		
    	// Setting _progress to 1 before the request means that when the view is recreated during
    	// the same refresh, no second request starts and the strip shows at once.
    	if(_progress == 0){
        	_progress = 1;
        	Handler h = new Handler();
        	BLUtils.updateCoupons(h);	
        }
    	
    	_pendingUpdate = true;
		
        return rootView;
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@Override 
	public void onResume(){
		super.onResume();
		setProgressBar();
		if(_pendingUpdate){
			DisplayCouponsList();
			_pendingUpdate = false;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unregistered in onDestroy, matching the registration in onCreate.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getActivity());
		lbm.unregisterReceiver(this._receiver);
	}
	
	private void DisplayCouponsList(){
		Coupon[] coupons = AppUtils._currAppState.getCoupons();
		
		ListView listView = (ListView) this.getView().findViewById(AppUtils.getRes("id", "coupons_list"));
		listView.setDivider(null); 
		// Builds a new adapter each time from a fresh getCoupons() snapshot, instead of updating
		// the old adapter.
		CouponsAdapter adapter = new CouponsAdapter(coupons, new WeakReference<ActionBarActivity>((ActionBarActivity) this.getActivity()));
        listView.setAdapter(adapter);
	}
	
	private void registerReceivers(){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getActivity());
    	
		IntentFilter intentFilter = new IntentFilter(COUPONS_CHANGED);
		lbm.registerReceiver(_receiver, intentFilter);
		
		intentFilter = new IntentFilter(AppUtils.ACTION_PROGRESS_UPDATE);
    	lbm.registerReceiver(_receiver, intentFilter);
	}
	
	private void setProgressBar(){
		// Progress broadcasts can arrive while the fragment is detached or has no view. Nothing is
		// drawn then, and the stored _progress is applied at the next onResume.
		if(!isAdded() || this.getView() == null){
			return;
		}
		
		ProgressBar progressBar = (ProgressBar) this.getView().findViewById(AppUtils.getRes("id", "coupons_progressBar"));
	    View progressBar_background =  this.getView().findViewById(AppUtils.getRes("id", "coupons_progressBar_background"));
	    
	    if(progressBar != null){
	    	progressBar.setProgress(_progress);
		    if(_progress != 0){
		    	progressBar_background.setVisibility(View.VISIBLE);
		    }else{
		    	progressBar_background.setVisibility(View.INVISIBLE);
		    }
	    }
	}
	
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The two action checks are independent, and a given intent matches at most one of
			// them.
			if(action.compareTo(COUPONS_CHANGED)== 0){
				if(!isAdded() || CouponsFragment.this.getView()== null){
					_pendingUpdate = true;
					return;
				}
				DisplayCouponsList();
			}
			
			if(action.compareTo(AppUtils.ACTION_PROGRESS_UPDATE) == 0){
				_progress = intent.getIntExtra(AppUtils.PROGRESS_UPDATE_EXTRA, 0);
				// 100 means finished. Mapping it to 0 hides the strip and lets the next
				// onCreateView start another refresh.
				if(_progress == 100){_progress = 0;}
				setProgressBar();
			}
		}
	}
}
