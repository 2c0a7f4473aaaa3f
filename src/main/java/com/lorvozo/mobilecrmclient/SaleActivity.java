/*
 * Shows one sale on screen. On first creation it reads a serialized Sale from the launching
 * intent's extras and hands it to the fragment declared in the layout. Each lifecycle callback is
 * forwarded to a UiLifecycleHelper, so share dialogs started by the fragment report back through
 * onActivityResult. While resumed, it listens on the local broadcast bus for connection-check
 * results and offers a reload when a connection works but the app state has not loaded. onResume
 * registers the receiver and onPause unregisters it, so the two calls must stay paired.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class SaleActivity extends ActionBarActivity {
			
    /**
     * Extras key for the Sale. SalesListFragment uses this key when it launches this activity.
     */
    public static final String BUNDLE_SALE = "com.lorvozo.mobilecrmplatform.sale";
    /**
     * Created once in onCreate and reused on every resume and pause, so the instance that is
     * unregistered is the same one that was registered.
     */
    private Receiver _receiver;	   	
    /**
     * Protected so SaleFragment can reach it through the activity to track its share dialog. It is
     * created at the end of onCreate, so later lifecycle methods depend on onCreate having run.
     */
    protected UiLifecycleHelper _uiHelper;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
    	_receiver = new Receiver();
		setContentView(AppUtils.getRes("layout", "activity_sale"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);					
		//set appearence
		AppState curState = AppUtils._currAppState;
		// The action bar is styled only when general info is present; otherwise the default
		// styling stays.
		if (AppUtils._currAppState._genInfo != null)
			curState._appearence.setActionBar(getSupportActionBar(), getResources(), curState._genInfo._businessName);
		// Runs only on first creation. On recreation the fragment restores its sale from its own
		// saved state.
		if (savedInstanceState == null) {
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			//set the current sale in the fragment
    			Sale sale = (Sale)extras.getSerializable(BUNDLE_SALE);
				// Found by id, so the layout must declare the fragment with the sale_fragment id.
				SaleFragment saleFragment = (SaleFragment)getSupportFragmentManager().findFragmentById(AppUtils.getRes("id", "sale_fragment"));    			
				saleFragment.setSaleToDisplay(sale);
    		}			
    	}        		
		// The helper gets no session status callback; it is used only to track dialog results.
		_uiHelper = new UiLifecycleHelper(this, null);
		_uiHelper.onCreate(savedInstanceState);		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		_uiHelper.onResume();
		// Registration is tied to the resumed state, so the reload dialog appears only while this
		// screen is in the foreground.
		registerReceivers();		
		MyApplication.onResume();		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_uiHelper.onPause();
		MyApplication.onPause();
	    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);	    		
		broadcastManager.unregisterReceiver(_receiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		_uiHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	
	    // A share dialog that fails shows an error toast. A completed share needs no action.
	    _uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	        	AppUtils.showToast(getApplicationContext(), getString(AppUtils.getRes("string", "share_err_msg")));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	        }
	    });
	}	
	
	private class Receiver extends BroadcastReceiver {    
        @Override
        public void onReceive(Context context, Intent intent) {
        	//CONN_CHECKED
        	if (intent.getAction().compareTo(CheckConnIntentService.ACTION_CONN_CHECKED) == 0) {
        		// If the extra is missing, the check counts as failed.
        		boolean didConnect = intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
        		//connection succeed, app not loaded
        		if (!AppUtils._currAppState.getLoadedOk() && didConnect) {
     				String title = context.getString(AppUtils.getRes("string", "working_connection"));
    				String msg = context.getString(AppUtils.getRes("string", "attempt_update_content"));    			
    				AppUtils.showReloadDialog(SaleActivity.this, title, msg);
    			}      			
        	}
        }
	}
	
    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process arrive.
     */
    private void registerReceivers() {
    	
    	LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    	IntentFilter filter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
    	broadcastManager.registerReceiver(_receiver, filter);				
	}
	
}
