/*
 * Checks on the IntentService worker thread whether the server answers a connection-check SOAP
 * call. Success means no error message and a primitive reply whose value equals "true". The
 * boolean result is sent as a local broadcast with action ACTION_CONN_CHECKED.
 */
package com.lorvozo.mobilecrmclient;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvozo.mobilecrmclient.soap.SoapRequest;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

public class CheckConnIntentService extends IntentService {

    public static boolean _loadChecked = false;
	
    public static final String EXTRA_CHECK_CONN_RESULT = "com.lorvozo.mobilecrmplatform.extra.CHECK_CONN_RESULT";
    public static final String ACTION_CONN_CHECKED = "com.lorvozo.mobilecrmplatform.action.CONN_CHECKED";
    
    public CheckConnIntentService() {
        super("CheckConnIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Stays false when the call reports an error or returns no primitive value.
    	boolean result = false;
    	SoapRequest req = SoapUtils.BuildConnectionOkSoapRequest();
    	SoapResponse response = SoapUtils.SoapCall(req);
    	if(response._errMsg == null && response._responsePrimitive != null){
			if(((String) response._responsePrimitive.getValue()).equals("true"))
				result = true;
    	}
    	
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_CONN_CHECKED);
		resultIntent.putExtra(EXTRA_CHECK_CONN_RESULT, result);
		// The broadcast reaches only receivers registered with LocalBroadcastManager in this app
		// process.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		localBroadcastManager.sendBroadcast(resultIntent);
    }

}
