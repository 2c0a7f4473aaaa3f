/*
 * Performs the customer-info update on the IntentService worker thread. It reads the name, phone
 * and email extras sent by the update dialog and passes them to the shared AppState's updateInfo.
 * The boolean result is then announced through a local broadcast.
 */
package com.lorvozo.mobilecrmclient;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class UpdateInfoIntentService extends IntentService {

	public static final String ACTION_UPDATE_INFO_SUCCESS = "com.lorvozo.mobilecrmplatform.action.UPDATE_INFO_SUCCESS";
	public static final String NAME_EXTRA = "com.lorvozo.mobilecrmplatform.extra.NAME";
	public static final String PHONE_EXTRA = "com.lorvozo.mobilecrmplatform.extra.PHONE";
	public static final String EMAIL_EXTRA = "com.lorvozo.mobilecrmplatform.extra.EMAIL";
	public static final String UPDATE_INFO_SUCCESS_EXTRA = "com.lorvozo.mobilecrmplatform.extra.SUCCESS";
	
	public UpdateInfoIntentService() {
		// The string passed to super names the worker thread.
		super("UpdateInfoIntentService");		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		AppState appState = AppUtils._currAppState;
		
		String name = intent.getStringExtra(NAME_EXTRA);
		String phone = intent.getStringExtra(PHONE_EXTRA);
		String email = intent.getStringExtra(EMAIL_EXTRA);
				
		// res is broadcast whether it is true or false. A receiver must therefore read
		// UPDATE_INFO_SUCCESS_EXTRA and not treat the arrival of the action itself as success.
		boolean res = appState.updateInfo(name, phone, email);
                                 
        //Broadcast intent to show message.          
        Intent updateInfoSuccessIntent = new Intent();
        updateInfoSuccessIntent.setAction(ACTION_UPDATE_INFO_SUCCESS);
        updateInfoSuccessIntent.putExtra(UPDATE_INFO_SUCCESS_EXTRA, res);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(this.getApplicationContext());
        lbc.sendBroadcast(updateInfoSuccessIntent);		
	}

}
