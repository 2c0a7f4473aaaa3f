/*
 * Settings screen where the user edits name, phone and email, forces all cached content to reload,
 * and opens the privacy policy and help links. Colors and texts come from the shared appearance
 * and app state in AppUtils, so the appearance and customer must be set before onCreate runs. The
 * public on... methods each take the clicked view, as click handlers do. While resumed, a local
 * broadcast receiver listens for connection check results and info update results sent by intent
 * services. It is unregistered again in onPause.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;

public class SettingsActivity extends ActionBarActivity {
	/**
	 * Created once in onCreate, registered for two actions in onResume and removed in onPause, so
	 * it only reacts while this screen is in front.
	 */
	private Receiver _receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		
		setContentView(AppUtils.getRes("layout", "activity_settings")); 
		
		_receiver = new Receiver();
				
		AppState appState = AppUtils._currAppState;
		Apearence apearence = appState._appearence;
		
		ImageView container = (ImageView)findViewById(AppUtils.getRes("id", "settings_background"));
		container.setBackgroundColor(apearence._generalBackgroundColor);
		
		// The first section title comes from getUpdateInfoTitle, which uses the join_club string.
		setTitle(AppUtils.getRes("id", "userinfo_textView"), getUpdateInfoTitle());
		setTitle(AppUtils.getRes("id", "privacy_policy_textView"), getString(AppUtils.getRes("string","privacy_policy")));
		setTitle(AppUtils.getRes("id", "update_app_content_textView"), getString(AppUtils.getRes("string","update_app_content")));
		setTitle(AppUtils.getRes("id", "help_me_textView"), getString(AppUtils.getRes("string","support")));
				
		setButton(AppUtils.getRes("id", "updateinfo_button"), AppUtils.getRes("string","send_info"));
		setButton(AppUtils.getRes("id", "view_privacy_policy_button"), AppUtils.getRes("string","view_privacy_policy"));
		setButton(AppUtils.getRes("id", "update_content_button"), AppUtils.getRes("string","update_content"));
		setButton(AppUtils.getRes("id", "show_help_button"), AppUtils.getRes("string","help_me"));
		
		setText(AppUtils.getRes("id", "name_textView"), AppUtils.getRes("string","name"));
		setText(AppUtils.getRes("id", "telNum_textView"), AppUtils.getRes("string","telNum"));
		setText(AppUtils.getRes("id", "email_textView"), AppUtils.getRes("string","email"));
		
		// Fields are filled from the stored customer, so values kept by an earlier onUpdateInfo
		// show again when the screen reopens.
		Customer customer = AppUtils._currAppState._customer;
		
		((EditText)findViewById(AppUtils.getRes("id", "name_editText"))).setText(customer._name);
		((EditText)findViewById(AppUtils.getRes("id", "telNum_editText"))).setText(customer._phone);
		((EditText)findViewById(AppUtils.getRes("id", "email_editText"))).setText(customer._email);
				
		// The branded action bar is set only once general info exists, since it needs the business
		// name.
		if(appState._genInfo != null) {
	    	ActionBar actionBar = getSupportActionBar();
	    	apearence.setActionBar(actionBar, getResources(), appState._genInfo._businessName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on each resume and unregistered on each pause so the pair stays balanced.
		registerReceivers();		
		MyApplication.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyApplication.onPause();
		
		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		bcm.unregisterReceiver(_receiver);
	}
	
	
	public void onUpdateInfo(View v) {
		// Hides the soft keyboard tied to the clicked view's window before validating.
		hideKeyboard(v);
		
		String name = ((EditText)findViewById(AppUtils.getRes("id", "name_editText"))).getText().toString();
		String phone = ((EditText)findViewById(AppUtils.getRes("id", "telNum_editText"))).getText().toString();
		String email = ((EditText)findViewById(AppUtils.getRes("id", "email_editText"))).getText().toString();
		
		// Validation stops at the first failing field, phone before email, and leaves the stored
		// customer unchanged.
		if(!AppUtils.checkPhone(phone)) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","phone_num_err_msg")));
			return;
		} 

		if(!AppUtils.checkEmail(email)) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","email_err_msg")));
			return;
		} 
		
		// The stored customer is updated before the empty check, so clearing all three fields is
		// kept locally but sent to no service.
		Customer customer = AppUtils._currAppState._customer;
		
		customer._name = name;
		customer._phone = phone;
		customer._email = email;
		
		if(name.length() == 0 && phone.length() == 0 && email.length() == 0) return;
		
		// The upload runs in UpdateInfoIntentService; its result arrives later as
		// ACTION_UPDATE_INFO_SUCCESS, and the receiver shows only a failure.
		Intent intent = new Intent(this, UpdateInfoIntentService.class);
		
		intent.putExtra(UpdateInfoIntentService.NAME_EXTRA, name);
		intent.putExtra(UpdateInfoIntentService.PHONE_EXTRA, phone);
		intent.putExtra(UpdateInfoIntentService.EMAIL_EXTRA, email);
		
		startService(intent);
		
    	String msg = getString(AppUtils.getRes("string","updating_info"));
    	AppUtils.showToast(this, msg);
	}
	
	public void onUpdateContent(View v) {
		AppState appState = AppUtils._currAppState;
		
		// Zeroing every last-update time and then opening the splash screen, which starts
		// LoaderIntentService, leaves the loader no record of any earlier update.
		appState._lastModelUpdate = 0;
		appState._lastAppearenceUpdate = 0;
		appState._lastGenInfoUpdate = 0;
		appState._lastMainItemsUpdate = 0;
		appState._lastSalesUpdate = 0;
		appState._lastMessagesUpdate = 0;		
		appState._lastCategoriesUpdate = 0;
		appState._lastItemsUpdate = 0;
		appState._lastCouponsUpdate = 0;
		appState._lastOrdersUpdate = 0;
		
		Intent intent = new Intent(this, SplashActivity.class);    		    		
		startActivity(intent);
	}
	
	public void onViewPrivacyPolicy(View v) {
		GeneralInfo genInfo = AppUtils._currAppState._genInfo;
		
		// Each missing piece, whether general info, the URL or a parsed Uri, ends with the same
		// no-link toast instead of an intent.
		if(genInfo == null) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","no_link_err")));
			return;
		}
		
		if(genInfo._privacyPolicyUrl == null) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","no_link_err")));
			return;
		}
		
		Uri uri = Uri.parse(genInfo._privacyPolicyUrl);		
		if(uri == null) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","no_link_err")));
			return;
		}
				
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
	}
	
	public void onShowHelp(View v) {
		GeneralInfo genInfo = AppUtils._currAppState._genInfo;
		
		if(genInfo == null) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","no_link_err")));
			return;
		}
		
		if(genInfo._helpUrl == null) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","no_link_err")));
			return;
		}
		
		// The app guid string is appended as the appGuid query parameter.
		String url = genInfo._helpUrl + "?appGuid=" + getString(AppUtils.getRes("string","mobileAppGuid"));
				
		Uri uri = Uri.parse(url);		
		if(uri == null) {
			AppUtils.showToast(this, getString(AppUtils.getRes("string","no_link_err")));
			return;
		}
				
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
	}
	
	/**
	 * Section titles use the alternate background and font colors, while setText uses only the
	 * general font color.
	 */
	private void setTitle(int viewId, String text) 
	{
		Apearence apearence = AppUtils._currAppState._appearence;
		
		TextView title = (TextView)findViewById(viewId);					
		title.setText(text);
		title.setBackgroundColor(apearence._generalAlterBackgroundColor);
		title.setTextColor(apearence._generalAlterFontColor);		
	}	
	
	private void setButton(int viewId, int titleId) 
	{
		Apearence apearence = AppUtils._currAppState._appearence;
		
		Button button = (Button)findViewById(viewId);
		button.setText(titleId);
		// The button background is a rounded rectangle in the button color, built with a value of
		// 10.
		button.setBackgroundDrawable(AppUtils.getRoundedRectDrawable(apearence._generalButtonColor, 10f));
		button.setTextColor(apearence._generalButtonFontColor);
	}
	
	private void setText(int viewId, int titleId) 
	{
 		Apearence apearence = AppUtils._currAppState._appearence;
		
 		TextView text = (TextView)findViewById(viewId);
 		text.setText(titleId);
 		text.setTextColor(apearence._generalFontColor);
	}
	
	private String getUpdateInfoTitle() {
		return getString(AppUtils.getRes("string","join_club"));
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	private void registerReceivers() {
		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		
		IntentFilter iFilter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
		bcm.registerReceiver(_receiver, iFilter);
		
		iFilter = new IntentFilter(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS);
		bcm.registerReceiver(_receiver, iFilter);
	}
	
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// A compareTo result of 0 means the action string matches exactly.
			if(action.compareTo(CheckConnIntentService.ACTION_CONN_CHECKED) == 0) {
				boolean success = intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
				
				// A reload is offered only when the last load did not finish well and the
				// connection now works; a failed check does nothing here.
				if(!AppUtils._currAppState.getLoadedOk() && success) {
					String title = context.getString(AppUtils.getRes("string","working_connection"));
					String msg = context.getString(AppUtils.getRes("string","attempt_update_content"));
					
					AppUtils.showReloadDialog(SettingsActivity.this, title, msg);
				}
				
			} else if(action.compareTo(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS) == 0) {
				
				boolean success = intent.getBooleanExtra(UpdateInfoIntentService.UPDATE_INFO_SUCCESS_EXTRA, false);
				
				// Success is silent; a missing extra defaults to false and so shows the error.
				if(!success) {
					String errMsg = context.getString(AppUtils.getRes("string","update_info_err_msg"));
					
					AppUtils.showToast(SettingsActivity.this, errMsg);
				}
			}			
		}
	}
}
