/*
 * Splash screen that starts LoaderIntentService on create, shows its progress and moves to
 * MainActivity when loading finishes. The logo and background come from saved appearance data when
 * present, with bundled defaults otherwise. Progress and completion arrive as local broadcasts,
 * which are handled only between onResume and onPause.
 */
package com.lorvozo.mobilecrmclient;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;

public class SplashActivity extends FragmentActivity {
	
	private Receiver _receiver;
	private ProgressBar _pBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.setLanguage();
		
		setContentView(AppUtils.getRes("layout", "activity_splash"));
		
		_receiver = new Receiver();
		_pBar = (ProgressBar)findViewById(AppUtils.getRes("id","splash_progressBar"));
		
		setBackgroundColor();
		setLogo();		

		Intent intent = new Intent(this, LoaderIntentService.class);    		    		
		startService(intent);		
			
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Also clears the notification posted with id 1, if one is showing.
		nManager.cancel(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		
		// The activity counter is raised directly here, while onPause goes through
		// MyApplication.onPause.
		MyApplication._activityCounter++;
		
		registerReceivers();
	}
	
	@Override
	public void onPause() {
		super.onPause();	
		MyApplication.onPause();
		
		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		bcm.unregisterReceiver(_receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}	
	
	private void setBackgroundColor() {
		Apearence apearance = AppUtils._currAppState._appearence;
		
		// When no appearance is loaded yet, the layout keeps its own background.
		if(apearance != null) {
			View layout = findViewById(AppUtils.getRes("id","splash_layout"));			
			layout.setBackgroundColor(apearance._generalBackgroundColor);			
		}		
	}
	
	private void setLogo() {
		ImageView logoImg = (ImageView)findViewById(AppUtils.getRes("id","splash_logo_imageView"));
		Bitmap logo = AppUtils.getLogoAsBitmap();
		
		if(logo != null) {
			logoImg.setImageBitmap(logo);
		} else {
			// Fall back to the bundled default logo
			logoImg.setImageDrawable(getResources().getDrawable(AppUtils.getRes("drawable", "logo")));
		}
	}
	
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if(action.compareTo(AppUtils.ACTION_PROGRESS_UPDATE) == 0) {
				int val = intent.getIntExtra(AppUtils.PROGRESS_UPDATE_EXTRA, 0);
				// A missing extra sets the bar to 0.
				_pBar.setProgress(val);
			} else if(action.compareTo(LoaderIntentService.ACTION_LOAD_COMPLETE) == 0) {
				// The static flag is raised before MainActivity is started.
				MainActivity._fromLoader = true;
				
				Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
				// NEW_TASK together with CLEAR_TASK clears the current task, so this splash screen
				// is not left on the back stack.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainIntent);
			}			
		}
	}
	
	private void registerReceivers() {
		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		
		IntentFilter iFilter = new IntentFilter(AppUtils.ACTION_PROGRESS_UPDATE);
		bcm.registerReceiver(_receiver, iFilter);
		
		iFilter = new IntentFilter(LoaderIntentService.ACTION_LOAD_COMPLETE);
		bcm.registerReceiver(_receiver, iFilter);
	}
}
