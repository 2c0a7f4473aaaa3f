/*
 * Displays one sale: header, content, start and end dates, a child list of items, and a row of
 * action icons for favorite, message and share. setSaleToDisplay is the single entry point. It
 * always stores the sale; if the view is not ready yet, it sets a pending flag that onResume
 * consumes, so a host can pass the sale before the view exists. The sale is written to instance
 * state and restored in onCreateView. The favorite icon updates the shared app state and
 * broadcasts FAVORITES_CHANGED and SALES_CHANGED. Sharing reaches the host's helper by casting to
 * SaleActivity, so the fragment must be hosted there.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.FavoriteSale;
import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;
import com.lorvozo.mobilecrmclient.bussinessobjects.Item;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Sale;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class SaleFragment extends Fragment {

	private static final String BUNDLE_CURR_SALE = "com.lorvozo.mobilecrmplatform.currSale";
	
	/**
	 * The current sale. Click listeners read this field at click time, so they always act on the
	 * latest sale.
	 */
	private Sale _sale;
	/**
	 * Looked up by tag or created the first time a sale is displayed.
	 */
	private ItemsFragment	_itemsFragment;
	/**
	 * Set when a sale arrives before the fragment is added or has a view. onResume redraws and
	 * then clears it.
	 */
	private boolean	_pendingUpdate = false;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
        View rootView = inflater.inflate(AppUtils.getRes("layout", "fragment_sale"), container, false);
        
        //set the background
    	ImageView saleBg = (ImageView)rootView.findViewById(AppUtils.getRes("id", "sale_background"));
    	AppUtils.setBackgroundForModel(BLUtils.getModel(2), saleBg);	    	    		        			
    			
		// getView() is still null inside onCreateView, so this call only stores the restored sale
		// and sets the pending flag; the actual redraw happens in onResume. If nothing was saved,
		// _sale keeps its value and setSaleToDisplay ignores null.
		if (savedInstanceState != null) {
			Serializable sale = savedInstanceState.getSerializable(BUNDLE_CURR_SALE);
			if (sale != null)
				_sale = (Sale)sale;
			
			setSaleToDisplay(_sale);
		}		

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//refresh the layout
		if (_pendingUpdate) {
			setSaleToDisplay(_sale);
			_pendingUpdate = false;
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);			
		// Sale must be Serializable for this to be stored; onCreateView reads it back under the
		// same key.
		outState.putSerializable(BUNDLE_CURR_SALE, _sale);
	}	
	
	public void setSaleToDisplay(Sale sale) {
		// A null sale is ignored, and the previously shown sale stays.
		if (sale == null)
			return;
		_sale = sale;
		if (!isAdded() || getView() == null) {
			_pendingUpdate = true;
			return;
		}
			
		Apearence appearence= AppUtils._currAppState._appearence;	        			
		int textFontColor = appearence._generalFontColor;
        int bgColor = AppUtils.adjustAlpha(appearence._generalBackgroundColor, 0.7f);
		
		View saleView = getView();
										
		// The content cell reuses the header's background view, and both date cells share
		// sales_dates_background.
		setTextView(saleView, sale._saleHeader, "sales_header_textView", 
					"sales_header_background", textFontColor, bgColor);
		String content = sale._saleContent;
	    setTextView(saleView, content, "sales_content_textView", 
	    			"sales_header_background", textFontColor, bgColor);		
		// Each date line is built as label, hyphen, date, and the start line ends with a space.
		// Because of the label these strings are never empty, so the date cells never collapse.
		String fromDate = getString(AppUtils.getRes("string", "from_sale_date")) + "-" + 
					 sale._saleStartDate + " ";
	    setTextView(saleView, fromDate, "sales_fromdate_textView", 
		    		"sales_dates_background", textFontColor, bgColor);		
	    String toDate = getString(AppUtils.getRes("string", "to_sale_date"))+ "-" +
	    				sale._saleEndDate;
	    setTextView(saleView, toDate, "sales_todate_textView", 
	    			"sales_dates_background", textFontColor, bgColor);
	    
	    //add items list child
	    _itemsFragment = (ItemsFragment)getChildFragmentManager().findFragmentByTag(ItemsFragment.ID);
		if (_itemsFragment == null) {					
			_itemsFragment = new ItemsFragment();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(AppUtils.getRes("id", "sales_fragment_layout"), _itemsFragment, ItemsFragment.ID);		    		      		    			
	        ft.commit();				
		}	
		
		//the sale items are loaded here from the local data
		Item[] items = getSaleItems(sale);
		_itemsFragment.setItemsToShow(items);
		
		//show sale icons
		LinearLayout iconsContainer = (LinearLayout)saleView.findViewById(AppUtils.getRes("id", "icons_container"));
		// Rebuilt on every display, which is why buildIconContainer clears the container first.
		buildIconContainer(this.getActivity(), iconsContainer);
	}
	
	/**
	 * Null or empty text collapses the cell to height 0 and leaves its background untouched.
	 * Otherwise it sets the text and color and gives the named background view a rounded rectangle
	 * with radius 7 in bgColor. The background is looked up from the fragment's root view.
	 */
	private void setTextView(View parentView, String textVal, String fieldName, String backgroundFieldName,
				int fontColor, int bgColor) {
		TextView cell = (TextView)parentView.findViewById(AppUtils.getRes("id", fieldName));
		if (textVal == null || textVal.length() == 0) {
			cell.setHeight(0);
		} else
		{
		    cell.setText(textVal);
		    cell.setTextColor(fontColor);
            View bg = getView().findViewById(AppUtils.getRes("id", backgroundFieldName));	            
		    ShapeDrawable drawable = AppUtils.getRoundedRectDrawable(bgColor, 7);	            		    
            bg.setBackgroundDrawable(drawable);
		}			
	}
	
    private void buildIconContainer(Context context, LinearLayout cont) {
    	
    	//clean
    	cont.removeAllViews();
    	
		View.OnClickListener clickListener = null; 		
		ImageButton iconButton = null;		
		byte[] icon = null;
		
	    // The favorite icon is added only when this model exists. The model is stored as the
	    // button's tag.
	    Model model = BLUtils.getModel(10);
	    if (model != null) {
	    	icon = model._icon;
	    	iconButton = addIconButton(context, cont, icon,
	    			AppUtils.getDefaultModelResStr(model._id));
	    	iconButton.setTag(model);	    		
	    	//set click listener	
		    clickListener = new View.OnClickListener() {
		    			    		
			    public void onClick(View v) {
	        					    	
			    	Sale curSale = _sale;		    	
				    if (curSale != null) {
				    	
				    	FavoriteSale favSale = new FavoriteSale();
						Date date = new Date();
						// The time added is stored as epoch milliseconds.
						long dateTime = date.getTime();
				    	favSale._dateAdded = dateTime;
				    	favSale._saleId = curSale._id;
				    	//add to current state
				    	AppState curAppState = AppUtils._currAppState;
				    	curAppState.addFavoriteSale(favSale);			    	
				    	//disable the button
		        		v.setEnabled(false);		    	
		        		v.setAlpha(0.7f);
		        		//send broadcast update favorites
		        		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());			        		
		        		// Two separate broadcasts, one per action, so the favorites view and
		        		// SalesListFragment each get their own notice.
		        		Intent intent = new Intent();
		        		intent.setAction(FavoritesFragment.FAVORITES_CHANGED);				    	
		                broadcastManager.sendBroadcast(intent);
		                
                		intent = new Intent();
                		intent.setAction(SalesListFragment.SALES_CHANGED);				    	
                        broadcastManager.sendBroadcast(intent);
		        		
		                //show added to favorites
		    		    String favMsg = curSale._saleHeader + " - " + 
		    		    		        getString(AppUtils.getRes("string", "added_to_favorites"));
		        		AppUtils.showToast(getActivity(), favMsg); 		                			
			    	}
	    			}	    				
        	};
        		         		        	
        	iconButton.setOnClickListener(clickListener);
        	Sale curSale = _sale;
        	if (curSale != null) {
	        	AppState curAppState = AppUtils._currAppState;	        		
	        	// An existing favorite starts disabled, so the same sale cannot be added again
	        	// from this screen.
	        	if (curAppState.saleIsFavorite(curSale._id)) {
	        		iconButton.setEnabled(false);
	        		iconButton.setAlpha(0.7f);
	        	}
        	}
		}  
	    
    	//send message
		Apearence ap = AppUtils._currAppState._appearence;
	    // The message icon needs the appearance flag to allow it and model 3 to exist.
	    if (!ap._hideMessageIcon) {
		     //send_message.png	 
	    	if (BLUtils.getModel(3) != null) {
	    		iconButton = addIconButton(context, cont, ap._messageIcon, "send_message");
		       		         		        	
		    	iconButton.setOnClickListener(new View.OnClickListener() {
	    		    		    		
		    		public void onClick(View v) {		    			
		        		//show send message dialog
		        		onSendMessageClick(v);
		        	}	        				
	        	});
	    	}
	    }
        
	    //facebook
	    if (!ap._hideFacebookIcon) {
		     //facebook.png	
		    	iconButton = addIconButton(context, cont, ap._facebookIcon, "facebook");
		       		         		        	
		    	iconButton.setOnClickListener(new View.OnClickListener() {
	    		    		    		
		    		public void onClick(View v) {		    			
		    			onShareClick(v);			        		
		        	}	        				
	        	});    	
	    }
        
    }
    
    private ImageButton addIconButton(Context context, LinearLayout cont, byte[] icon, String resImageName) {
    	// Sizes are in dp converted to pixels, and +0.5 rounds to nearest. For example, density
    	// 2.0 gives a size of 120.5, stored as 120 px, and a margin of 40 px.
    	final float scale = getResources().getDisplayMetrics().density;
		int size = (int) (60 * scale + 0.5f);
		int margin = (int) (20 * scale + 0.5f);									
		ImageButton imgButton = new ImageButton(context);
		imgButton.setBackgroundDrawable(null);
		imgButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgButton.setPadding(0, 0, 0, 0);
		
		// Null or empty icon bytes fall back to the drawable resource named resImageName.
		if (icon!= null && icon.length > 0) {
			Bitmap bmp = ImageCache.byteArrToBitmap(icon);			
			imgButton.setImageBitmap(bmp);		
		} else
		{			    		
			Drawable image = context.getResources().getDrawable(AppUtils.getRes("drawable", resImageName));						            		
    		imgButton.setImageDrawable(image);			    		
		}
		
		// A fixed square with weight 0, so buttons do not stretch. Each button gets a left margin,
		// including the first one.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size, 0);    		
		lp.leftMargin = margin;
		imgButton.setLayoutParams(lp);									 
								
    	cont.addView(imgButton);
    	
    	return imgButton;
    }    
    
    public void onSendMessageClick(View v) {
    	
		//show send message dialog
		SendMessageDialogFragment sendMsgFragment = new SendMessageDialogFragment();        		
		//set message
		if (_sale != null) {
			Bundle args = new Bundle();
			// The prefilled text joins the two string resources directly, then adds a space and
			// the sale header.
			args.putString(SendMessageDialogFragment.BUNDLE_MESSAGE, getString(AppUtils.getRes("string", "interested_in"))+
					       getString(AppUtils.getRes("string", "sale"))+ " "+_sale._saleHeader);
			sendMsgFragment.setArguments(args);
		}	        		
		sendMsgFragment.show(getActivity().getSupportFragmentManager(), SendMessageDialogFragment.ID);		
    	
    }
    
    public void onShareClick(View v) {
		//check if "post status" dialog enabled
		if (!FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(), 
	            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	    	AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "cannot_share_err_msg")));
		}  else 
		{
    		AppState curAppState = AppUtils._currAppState;
    		final GeneralInfo genInfo = curAppState._genInfo;
    		if (genInfo != null) {
	    		Sale curSale = _sale;
	    		if (curSale != null) {
	    			
	    			FacebookDialog.ShareDialogBuilder shareBuilder = new FacebookDialog.ShareDialogBuilder(getActivity());
				    // The link is the landing page plus "?appGuid=" plus the mobileAppGuid string
				    // resource.
				    shareBuilder.setLink(genInfo._facebookLandingPage + "?appGuid="+getString(AppUtils.getRes("string", "mobileAppGuid")));
				    shareBuilder.setName(curSale._saleHeader);
				    shareBuilder.setApplicationName(genInfo._facebookAppName);
				    shareBuilder.setCaption(curSale._saleContent);
				    // Picture priority: the sale's image if its id is above 0, then the general
				    // info image, otherwise none.
				    if (curSale._imageId > 0)
				    	shareBuilder.setPicture(AppUtils.buildImageUrl(curSale._imageId, true));
				    else				    	
				    if (AppUtils._currAppState._genInfo._imageId > 0)
				    	shareBuilder.setPicture(AppUtils.buildImageUrl(AppUtils._currAppState._genInfo._imageId, true));
				    else
				    	shareBuilder.setPicture(null);
				    
	    			FacebookDialog shareDialog = shareBuilder.build();	    				
	    			// The pending call is tracked by the host activity's helper, so its
	    			// onActivityResult can route the outcome and show a toast on error.
	    			UiLifecycleHelper uiHelper = ((SaleActivity)getActivity())._uiHelper; 
	    			uiHelper.trackPendingDialogCall(shareDialog.present());	    			 				    						    			    			
	    		} else
	    		{
	    			AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "share_err_msg")));
	    		}
    		} else
    		{
    			AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "share_err_msg")));	    		    				    		
    		}							
		}		
    }
    
    /**
     * Returns null, not an empty array, for a null sale, a sale with no item ids, or ids that all
     * fail to resolve. Ids missing from app state are skipped. The order follows the key set's
     * iteration order.
     */
    private Item[] getSaleItems(Sale sale)
    {
    	//get the sales items for sale
    	Item[] items = null;
		if (sale == null)
			return items;
		
		Set<Integer> itemIds = sale._itemIds.keySet();
		if (itemIds.size() == 0)
			return items;
	
		ArrayList<Item> saleItems = new ArrayList<Item>();		
		for (Integer id: itemIds) {
			Item itm = AppUtils._currAppState.getItem(id);
			if (itm != null)
				saleItems.add(itm);
		}
		
		if (saleItems.size() != 0)
			items = saleItems.toArray(new Item[0]);	    	
		return items;
    }
    
}
