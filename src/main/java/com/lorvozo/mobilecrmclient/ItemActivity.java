/*
 * Hosts the screen for one item and gives its details fragment an image cache held in a separate
 * fragment, which onCreate finds or creates by tag. It forwards lifecycle calls and activity
 * results to the Facebook UiLifecycleHelper. While resumed, it listens for connection-check
 * broadcasts so it can offer a reload when the app state failed to load and a connection is now
 * available.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

/**
 * {@link ItemActivity} is the container that displays the information
 * for an {@link Item}. It hands the image cache to its {@link ItemDetailsFragment}.
 */
public class ItemActivity extends ActionBarActivity  {
	/**
	 * Created in onCreate and given every lifecycle callback below, in step with the activity.
	 */
	public UiLifecycleHelper _uiHelper;
	private ImageCacheFragment _cacheFrag;
	
	private Receiver _receiver;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setLanguage();
        
        FragmentManager manager = getSupportFragmentManager();
        // Looking up by tag first reuses a cache fragment the fragment manager already holds, so a
        // new one is added only when none exists under that tag.
        _cacheFrag = (ImageCacheFragment)manager.findFragmentByTag("com.lorvozo.mobilecrmclient.ImageCacheFragment");
        if (_cacheFrag == null) {
        	_cacheFrag = new ImageCacheFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(_cacheFrag, "com.lorvozo.mobilecrmclient.ImageCacheFragment");
            transaction.commit();
        }
        
        // The cache fragment is resolved before the layout is inflated, so a details fragment
        // attached during inflation finds _cacheFrag already set in onAttachFragment.
        setContentView(AppUtils.getRes("layout", "activity_item"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        _receiver = new Receiver();
        
        AppState state = AppUtils._currAppState;
        // Without general info, the action bar keeps its default styling, because the business
        // name is needed to set it.
        if (state._genInfo != null) {
        	state._appearence.setActionBar(getSupportActionBar(),
        			getResources(), state._genInfo._businessName);
        }
        
        // With a null status callback, session state changes are not observed here, and only
        // dialog results are handled, in onActivityResult.
        _uiHelper = new UiLifecycleHelper(this, null);
        _uiHelper.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //No options menu; the view handles its own actions
        return false;
    }
    
    
    @Override
    public void onAttachFragment(Fragment frag) {
    	// Only details fragments receive the cache, and any other attached fragment, including the
    	// cache fragment itself, is ignored.
    	if (frag instanceof ItemDetailsFragment) {
    		ItemDetailsFragment detailsFrag = (ItemDetailsFragment)frag;
    		detailsFrag.setImageCache(_cacheFrag._imageCache);
    	}
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on resume and unregistered on pause, so connection results
        // are acted on only while this screen is in the foreground.
        registerReceivers();
        _uiHelper.onResume();
        MyApplication.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        _uiHelper.onPause();
        MyApplication.onPause();
    	LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(_receiver);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
    	super.onSaveInstanceState(savedState);
    	_uiHelper.onSaveInstanceState(savedState);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	_uiHelper.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A failed share shows a toast, and a completed one needs no action.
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
	
    private void registerReceivers() {
    	LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
    	IntentFilter filter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
		manager.registerReceiver(_receiver, filter);
    }
    
    private class Receiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().compareTo(CheckConnIntentService.ACTION_CONN_CHECKED) == 0) {
    			// A missing result extra counts as no connection, so no dialog is shown.
    			boolean canConnect = intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
    			// The reload dialog is offered only when the earlier content load did not succeed
    			// and the check reports a working connection.
    			if (!AppUtils._currAppState.getLoadedOk() && canConnect) {
    				String title = context.getString(AppUtils.getRes("string", "working_connection"));
    				String message = context.getString(AppUtils.getRes("string", "attempt_update_content"));
    				AppUtils.showReloadDialog(ItemActivity.this, title, message);
    			}
    		}
    	}
    }
}
