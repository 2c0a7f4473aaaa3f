/*
 * Runs AppState.getUpdates on the IntentService worker thread. When it returns, sends a local
 * ACTION_LOAD_COMPLETE broadcast carrying the returned message under EXTRA_LOAD_ERR_MSG, so only
 * receivers in this app hear it.
 */
package com.lorvozo.mobilecrmclient;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class LoaderIntentService extends IntentService {
	public static final String ACTION_LOAD_COMPLETE = "com.lorvozo.mobilecrmplatform.action.LOAD_COMPLETE";
	public static final String EXTRA_LOAD_ERR_MSG = "com.lorvozo.mobilecrmplatform.extra.LOAD_ERR_MSG";
	
	public LoaderIntentService() {
		super("LoaderIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppState currentAppState = AppUtils._currAppState;
		String errMsg = currentAppState.getUpdates();
		//send broadcast to inform caller that update has finished
		
		Intent i = new Intent();
		i.setAction(ACTION_LOAD_COMPLETE);
		// The message is passed on exactly as getUpdates returned it.
		i.putExtra(EXTRA_LOAD_ERR_MSG, errMsg);
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
		broadcaster.sendBroadcast(i);		
	}
		
}
