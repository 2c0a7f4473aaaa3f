/*
 * Home screen that shows BLUtils models in a one- or two-column grid, plus a row of icon buttons
 * for overflow models, map, phone and settings. Colours and the background come from the current
 * AppState appearance. Taps start ModelContainerActivity, DisplayModelActivity, MapActivity,
 * SettingsActivity, a dialer or a Facebook share dialog. Each lifecycle call is forwarded to the
 * Facebook UiLifecycleHelper. A private Receiver is registered in onResume and unregistered in
 * onPause to react to connection-check and info-update broadcasts. onResume also checks Google
 * Play services and reports a failed content load after the loader.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends FragmentActivity {
	/**
	 * When true, the next onResume clears it, updates messages and increments
	 * MyApplication._activityCounter instead of calling MyApplication.onResume.
	 */
	public static boolean _fromLoader = false;
	
	/**
	 * Shown in the grid, and passed whole to ModelContainerActivity together with the tapped
	 * position.
	 */
	private Model[] _models;
	/**
	 * Each entry becomes an icon button; may be null, in which case only the fixed icons are
	 * added.
	 */
	private Model[] _overFlowModels;
	private Receiver _receiver;
	private UiLifecycleHelper _uiHelper;
	/**
	 * Set when an unavailable Play services status is reported, so the dialog or toast is not
	 * shown on the following resume.
	 */
	private boolean _gPlayError = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		setContentView(AppUtils.getRes("layout", "activity_main"));
		Apearence apearance = AppUtils._currAppState._appearence;
		_models = BLUtils.getModels();
		_overFlowModels = BLUtils.getOverFlowModels();
		
		//set default background
		ImageView imageView = (ImageView)findViewById(AppUtils.getRes("id","activity_main_background"));
		imageView.setBackgroundColor(apearance._generalBackgroundColor);
		// If the stored bytes do not decode, only the background colour shows.
		Bitmap bmp = ImageCache.byteArrToBitmap(apearance._background);
		if(bmp != null)
			imageView.setImageBitmap(bmp);
		// Must follow the assignment of _models, which the adapters read.
		setModelGrid();
		LinearLayout iconsBackgroundLayout = (LinearLayout)findViewById(AppUtils.getRes("id","icons_background"));
		iconsBackgroundLayout.setBackgroundColor(apearance._generalAlterBackgroundColor);
		LinearLayout iconsContainer = (LinearLayout)findViewById(AppUtils.getRes("id","icons_container"));
		iconsContainer.setBackgroundColor(apearance._generalAlterBackgroundColor);
		// Must follow the assignment of _overFlowModels, which supplies the overflow icons.
		buildIconContainer(this, iconsContainer);
		_uiHelper = new UiLifecycleHelper(this, null);
        _uiHelper.onCreate(savedInstanceState);
		// Created here so that the first onResume has a receiver to register.
		_receiver = new Receiver();
	}
	
	@Override
	public void onResume(){
		super.onResume();	
		// Registered on each resume and removed in onPause, so broadcasts are handled only while
		// this activity is in the foreground.
		registerReceivers(); 
		_uiHelper.onResume();
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Trace for a persisting failure: first resume shows the error and sets the flag; the next
		// resume takes the else branch and clears it; the third shows the error again.
		if(status != ConnectionResult.SUCCESS && !_gPlayError){
			_gPlayError = true;
			if(GooglePlayServicesUtil.isUserRecoverableError(status)){
				GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
			} else {
				AppUtils.showToast(this, getString(AppUtils.getRes("string","google_play_err_msg"))); 
			}
		} else if(_gPlayError){
			_gPlayError=false;
		}
    
		if(_fromLoader){
			_fromLoader = false;
			BLUtils.updateMessages(new Handler());
			MyApplication._activityCounter++;
			// A failed load from the loader is reported with a dialog offering to reload.
			if(!AppUtils._currAppState.getLoadedOk()){
				String positive = getString(AppUtils.getRes("string","load_error"));
				String message = getString(AppUtils.getRes("string", "content_not_updated"));
				AppUtils.showReloadDialog(this, positive, message);
			}

		} else {
			MyApplication.onResume();
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        _uiHelper.onPause();
        MyApplication.onPause();
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		broadcaster.unregisterReceiver(_receiver);
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _uiHelper.onSaveInstanceState(outState);        	
        // The LRU cache is saved here and again in onDestroy, so its contents are written even if
        // the activity is later killed without being destroyed.
        AppUtils.saveLruCache();
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    _uiHelper.onDestroy();        
	    AppUtils.saveLruCache();
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    _uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	        	// Only errors give feedback; a completed share does nothing.
	        	AppUtils.showToast(getApplicationContext(), getString(AppUtils.getRes("string", "share_err_msg")));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	        }
	    });
	}
	
	private void setModelGrid() {
		Apearence appearence = AppUtils._currAppState._appearence;
		GridView gridView = (GridView)findViewById(AppUtils.getRes("id", "models_gridView"));
		BaseAdapter adapter;
		// List mode uses one column with ModelListAdapter; otherwise two columns with
		// ModelGridAdapter.
		if(appearence._modelsAsList) {
			gridView.setNumColumns(1);
			adapter = new ModelListAdapter(_models);
		} else {
			gridView.setNumColumns(2);
			adapter = new ModelGridAdapter(_models);
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				Bundle bundle = new Bundle();
				// The receiver gets the full array plus the tapped position, e.g. tapping the
				// third cell sends 2.
				bundle.putInt(ModelContainerActivity.BUNDLE_MODEL_INDEX, pos); //first is id = 0
				bundle.putSerializable(ModelContainerActivity.BUNDLE_MODEL_ARR, _models);
				Intent intent = new Intent(MainActivity.this, ModelContainerActivity.class);
				intent.putExtras(bundle);
        		startActivity(intent);
			}
		});
	}
	
	//click listeners for layout items
    public void onPhoneClick(View view) {
    	GeneralInfo gInf = AppUtils._currAppState._genInfo;
    	// The number must start and end with a digit, with only digits and hyphens between. For
    	// example, "12-34" passes, while "7", "+12" and "12 34" fail.
    	if(gInf == null || gInf._phoneNumber == null || !gInf._phoneNumber.matches("^[0-9][0-9-]*[0-9]$")) {
    		AppUtils.showToast(this, getString(AppUtils.getRes("string", "phone_num_err_msg")));    		
    	} else {
    		// Strips every non-digit before dialing, e.g. "12-34" becomes "1234".
    		String cleanNumber = gInf._phoneNumber.replaceAll("\\D", "");
    		Intent intent = new Intent(Intent.ACTION_DIAL);
        	intent.setData(Uri.parse("tel:"+cleanNumber));
        	startActivity(intent);
    	}
    }
    
    public void onMapClick(View view) {
    	GeneralInfo gInf = AppUtils._currAppState._genInfo;
    	// A coordinate of exactly 0 counts as missing, so either value being zero shows the
    	// location error.
    	if(gInf == null || gInf._longitude == 0 || gInf._latitude == 0) {
    		AppUtils.showToast(this, getString(AppUtils.getRes("string", "location_err_msg")));
    	} else {            	
    		Bundle bundle = new Bundle();
    		Intent intent = new Intent(this, MapActivity.class);
    		intent.putExtras(bundle);
    		startActivity(intent);
    	}
    }
    
    public void onShareClick(View view) {
    	// Sharing only proceeds when the Facebook native share dialog can be presented.
    	if(!FacebookDialog.canPresentShareDialog(getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
    		AppUtils.showToast(this, getString(AppUtils.getRes("string", "cannot_share_err_msg")));
    	} else {
    		GeneralInfo gInf = AppUtils._currAppState._genInfo;
	    	if(gInf == null) {
	    		AppUtils.showToast(this, getString(AppUtils.getRes("string", "share_err_msg")));
	    	} else {
				FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this);
				// The link is the landing page with "?appGuid=" and the mobileAppGuid string
				// resource appended.
				builder.setLink(gInf._facebookLandingPage + "?appGuid=" + getString(AppUtils.getRes("string", "mobileAppGuid")));
				builder.setName(gInf._businessName);
				builder.setApplicationName(gInf._facebookAppName);
				builder.setCaption(gInf._aboutUs);
				// A thumbnail URL is used only for a positive image id; otherwise no picture is
				// sent.
				if(AppUtils._currAppState._genInfo._imageId > 0)
					builder.setPicture(AppUtils.buildImageUrl(AppUtils._currAppState._genInfo._imageId, true));
				else
					builder.setPicture(null);
				FacebookDialog dialog = builder.build();
				// Tracking the call lets _uiHelper match the result that returns through
				// onActivityResult and run its callback.
				_uiHelper.trackPendingDialogCall(dialog.present());
	    	}
    	}
    }
    
    public void onSettingsClick(View view) {
    	Intent intent = new Intent(this,SettingsActivity.class);
    	startActivity(intent);
    }
    
    private void registerReceivers() {
    	LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		// One receiver is registered twice, once per action, and onReceive branches on the action.
		IntentFilter filter = new IntentFilter(CheckConnIntentService.ACTION_CONN_CHECKED);
		broadcaster.registerReceiver(_receiver, filter);
        filter = new IntentFilter(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS);
        broadcaster.registerReceiver(_receiver, filter);
    }
    
	private class Receiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // compareTo returning 0 means the action strings are equal.
	        if(action.compareTo(CheckConnIntentService.ACTION_CONN_CHECKED)==0) {
	        	boolean conn = intent.getBooleanExtra(CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
	        	// The reload dialog appears only when the last load failed and the check found a
	        	// working connection.
	        	if(!AppUtils._currAppState.getLoadedOk() && conn){
	        		String positive = context.getString(AppUtils.getRes("string","working_connection"));
	        		String message = context.getString(AppUtils.getRes("string", "attempt_update_content"));
	        		AppUtils.showReloadDialog(MainActivity.this, positive, message);
	        	}
	        	
	        } else if(action.compareTo(UpdateInfoIntentService.ACTION_UPDATE_INFO_SUCCESS)==0) {


        		// A missing extra defaults to false and so shows the error toast.
        		boolean success = intent.getBooleanExtra(UpdateInfoIntentService.UPDATE_INFO_SUCCESS_EXTRA, false);
        		if(!success) {
        			String err = context.getString(AppUtils.getRes("string", "update_info_err_msg"));
        			AppUtils.showToast(MainActivity.this, err);
        		}

        	}
	    }
	}
	
	private void buildIconContainer(Context context, LinearLayout iconsContainer) {
		// Clearing first keeps a rebuild from adding duplicate buttons.
		iconsContainer.removeAllViews();
		if(_overFlowModels !=null) {
			for(int i=0;i<_overFlowModels.length;i++) {
				ImageButton iButton = addIconButton(context, iconsContainer, _overFlowModels[i]._icon, 
						AppUtils.getDefaultModelResStr(_overFlowModels[i]._id));
				// The Model is stored as the tag so the click handler can read which model was
				// tapped.
				iButton.setTag(_overFlowModels[i]);
				iButton.setOnClickListener(new View.OnClickListener(){				
					@Override
					public void onClick(View src) {
						Model currentModel = (Model)src.getTag();
						Bundle bundle = new Bundle();
					    bundle.putSerializable(DisplayModelActivity.BUNDLE_CURR_MODEL, currentModel);
					    Intent intent = new Intent(MainActivity.this, DisplayModelActivity.class);
					    intent.putExtras(bundle);
					    startActivity(intent);
					}
				});
			}		
		}
		Apearence appearence = AppUtils._currAppState._appearence;
		// The map, phone and settings buttons follow the overflow models in that order, each
		// unless its hide flag is set.
		if (!appearence._hideMapIcon) {
			ImageButton iButton = addIconButton(context, iconsContainer, appearence._mapIcon, "map");
			iButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View src) {
					onMapClick(src);
				}
			});
		}
		
		if (!appearence._hidePhoneIcon) {
			ImageButton iButton = addIconButton(context, iconsContainer, appearence._phoneIcon, "phone");
			iButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View src) {
					onPhoneClick(src);
				}
			});
		}
		
		if (!appearence._hideSettingsIcon) {
			ImageButton iButton = addIconButton(context, iconsContainer, appearence._settingsIcon, "settings");
			iButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View src) {
					onSettingsClick(src);
				}
			});
		}
	}
	
	private ImageButton addIconButton(Context context, LinearLayout iconsContainer, byte[] image, String imageName){
		float scale = getResources().getDisplayMetrics().density;
		// Converts 50dp and 10dp to pixels with rounding, e.g. density 2.0 gives 100 and 20;
		// density 1.5 gives 75.5 and 15.5, truncated to 75 and 15.
		int dpAsPixels = (int) (50*scale + 0.5f);
		int margin = (int) (10*scale + 0.5f);
		ImageButton iButton = new ImageButton(context);
		// No background and zero padding let the image fill the whole square, cropped by
		// CENTER_CROP.
		iButton.setBackgroundDrawable(null);
		iButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iButton.setPadding(0, 0, 0, 0);			
		//set image from resource
		if(image == null || image.length <= 0) {
			// With no image bytes, the drawable resource named imageName is used instead.
			Drawable buttonDrawable = context.getResources().getDrawable(AppUtils.getRes("drawable", imageName)); 
			iButton.setImageDrawable(buttonDrawable);
		} else {
			Bitmap b = ImageCache.byteArrToBitmap(image);
			iButton.setImageBitmap(b);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		  dpAsPixels, dpAsPixels, 0.0f);
		params.leftMargin = margin;
		iButton.setLayoutParams(params);
		iconsContainer.addView(iButton);
		return iButton;
	}
}
