/*
 * Fills the main fragment with one tile per AppState MainItem. Each tile is a FrameLayout with the
 * item's background colour, an optional stretched image under optional centred text, and a weight.
 * In a vertical layout, the weight sets the tile's share of the height. Appearance is applied to
 * the inflated view in onCreateView, and the tiles are built in onActivityCreated, once getView
 * returns that view. Tiles whose item has a URL open it with an ACTION_VIEW intent when tapped.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.MainItem;

public class MainFragment extends ModelFragment implements View.OnClickListener {
	public static final String ID="com.lorvozo.mobilecrmclient.MainFragment";

	@Override
	public String getTagId() {
		return ID;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppUtils.getRes("layout", "fragment_main"), container, false);
        AppUtils._currAppState._appearence.setAppearence(view, false);
        return view;
	}
   	
	@Override
	public void onActivityCreated(Bundle instanceState) {
		super.onActivityCreated(instanceState);
		// Runs here because DisplayMainItems needs getView, which is set only after onCreateView
		// returns.
		DisplayMainItems();
	}
	
	private void DisplayMainItems() {
        LinearLayout mainLayout = (LinearLayout)getView().findViewById(AppUtils.getRes("id","personalized_main_fragment_layout"));
        // Cleared first so that recreating the fragment does not stack duplicate tiles.
        mainLayout.removeAllViews();
        MainItem[] mainItems = AppUtils._currAppState._mainItems;
        if(mainItems != null) {
        	for(int i=0; i<mainItems.length; i++)
        		showMainItem(mainLayout, mainItems[i]);
        }
	}
	
	private void showMainItem(LinearLayout parentView, MainItem mainItem) {
		//bg image is on layer zero and text is on layer 1
		FrameLayout frameLayout = new FrameLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, mainItem._weight);
		frameLayout.setLayoutParams(params);
		frameLayout.setBackgroundColor(mainItem._backGroundColor);
		// onClick reads the MainItem back from this tag.
		frameLayout.setTag(mainItem);
		if(mainItem._imageData != null){
			Bitmap bm = null;
			try {
				bm = BitmapFactory.decodeByteArray(mainItem._imageData, 0, mainItem._imageData.length, null);
			} catch (OutOfMemoryError oome) {
		        System.gc();
		    	try	{
					bm = BitmapFactory.decodeByteArray(mainItem._imageData, 0, mainItem._imageData.length, null);
		    	} catch (OutOfMemoryError e) { //in vain attempt to save the app :P
				} 
		    }
			
		    if(bm != null){
		    	ImageView imageView = new ImageView(getActivity());
		    	//we assume the image can be in all sizes, so it is stretched to fit
		    	imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    	imageView.setImageBitmap(bm);
		    	frameLayout.addView(imageView);
		    }
		}
		
		if(mainItem._text != null) {
			TextView textView = new TextView(getActivity());
			textView.setText(mainItem._text);
			textView.setTextColor(mainItem._textColor);
			textView.setTextSize(mainItem._fontSize);
			textView.setGravity(Gravity.CENTER);
			frameLayout.addView(textView);
		}
		
		if(mainItem._url != null){
			// Only tiles with a URL are clickable, so onClick can rely on _url being non-null.
			frameLayout.setOnClickListener(this);
		}

		parentView.addView(frameLayout);
	}
	
	@Override
	public void onClick(View view) {
		MainItem mainItem = (MainItem)view.getTag();
		String url = mainItem._url;
		if(!url.startsWith("https://") && !url.startsWith("http://")){
			url = "http://" + url;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
}
