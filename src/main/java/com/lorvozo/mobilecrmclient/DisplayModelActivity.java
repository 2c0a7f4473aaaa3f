/*
 * Hosts one ModelFragment, chosen from the Model passed in the launching intent, under an action
 * bar with up navigation. On first creation it reads the model and an optional init object from
 * the extras, adds the fragment under a model-specific tag and gives it the init object as
 * arguments. After recreation it restores only the model from the saved state and reuses the
 * fragment found by that tag. While resumed it listens for connection-check results and offers a
 * reload dialog if the app state failed to load but the connection now works.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.io.Serializable;

public class DisplayModelActivity extends ActionBarActivity {
	
	public static final String BUNDLE_CURR_MODEL = "com.lorvozo.mobilecrmplatform.BUNDLE_CURR_MODEL";
	public static final String BUNDLE_FRAG_INIT_OBJ = "com.lorvozo.mobilecrmplatform.BUNDLE_FRAG_INIT_OBJ";
	
	private Model _model;
	private Receiver _receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.setLanguage();			

	 	setContentView(AppUtils.getRes("layout", "activity_displaymodel"));
	 	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 	
	 	_receiver = new Receiver();
	 	
	 	Serializable frag_init_obj = null;
	 	
	 	// The init object is read only from the launching intent. After recreation the restored
	 	// fragment still has the arguments it was given.
	 	if(savedInstanceState == null){
	    	Bundle b = getIntent().getExtras();
	    	
	    	if (b != null){ 	       	     		
	    		_model = (Model) b.getSerializable(BUNDLE_CURR_MODEL);
	    		frag_init_obj = b.getSerializable(BUNDLE_FRAG_INIT_OBJ);
	    	}
	    }else{
	    	_model = (Model)savedInstanceState.getSerializable(BUNDLE_CURR_MODEL);
	    }
	 	 		
	 	if(_model != null){
	 		//display fragment
	 		String frag_tag = AppUtils.getFragmentTagForModel(_model);	
	 		FragmentManager fm = getSupportFragmentManager();
	 		
	 		// Looking the fragment up by tag lets a recreated activity reuse the fragment the
	 		// FragmentManager restored, instead of adding a duplicate.
	 		ModelFragment mf = (ModelFragment) fm.findFragmentByTag(frag_tag);
	 		
	 		if(mf == null){
				FragmentTransaction ft = fm.beginTransaction();
				int containerId = AppUtils.getRes("id", "model_fragment_container");
				
				mf = AppUtils.getFragmentForModel(_model);				
				
				ft.replace(containerId, mf, frag_tag);
				ft.commit();
				
				//pass data to fragment
				if(frag_init_obj != null && frag_init_obj instanceof Serializable){
					Bundle bundle = new Bundle();
					bundle.putSerializable(BUNDLE_FRAG_INIT_OBJ, frag_init_obj);
					mf.setArguments(bundle);
				}
	 		}			
	 	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	@Override 
	public void onResume(){
		super.onResume();
		// The receiver is registered in onResume and unregistered in onPause, so the reload dialog
		// can appear only while this activity is in the foreground.
		registerReceivers();
		MyApplication.onResume();
	}
	
	@Override 
	public void onPause(){
		super.onPause();
		MyApplication.onPause();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(this._receiver);
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Only the model is saved. The init object is not needed after recreation, because the
		// restored fragment keeps its arguments.
		outState.putSerializable(BUNDLE_CURR_MODEL, _model);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	
	private void registerReceivers(){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		
		IntentFilter intentFilter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
		lbm.registerReceiver(_receiver, intentFilter);
	}
	
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.compareTo(CheckConnIntentService.ACTION_CONN_CHECKED) == 0){
				boolean conn_ok = intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
				
				// The dialog is shown only when the app state did not load and the check reports a
				// working connection. A missing result extra counts as false.
				if(!AppUtils._currAppState.getLoadedOk() && conn_ok){
					final String title = context.getString(AppUtils.getRes("string", "working_connection"));
					final String content = context.getString(AppUtils.getRes("string", "attempt_update_content"));
					
					AppUtils.showReloadDialog(
						DisplayModelActivity.this, title, content);
				}
			}
		}
	}
	
	
}
