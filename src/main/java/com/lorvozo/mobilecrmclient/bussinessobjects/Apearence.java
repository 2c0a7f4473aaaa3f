/*
 * Holds the server-defined look of the app: colors, fonts, font size, grid icon count, icon
 * visibility flags, and the raw bytes of the background and icon images. instantiateFromSoapObject
 * fills an instance from a SOAP response, fetching each image whose id is non-zero and flagging
 * any failed fetch through a one-element array. The instance methods then apply these colors to
 * individual views and to the action bar. Because the class is Serializable, the image byte arrays
 * are serialized together with the settings.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Apearence implements Serializable{	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Each image field stays null when its image id is 0. It may also be null or empty when the
	 * fetch returned nothing.
	 */
	public byte[] _background;
	public byte[] _settingsIcon;
	public byte[] _facebookIcon;
	public byte[] _messageIcon;
	public byte[] _mapIcon;
	public byte[] _phoneIcon;
	
	//Data first loaded
	public int _interfaceLanguage;
	public int _backGroundImageId;
	public boolean _modelsAsList;
	public int _settingsImageId;
	public int _facebookImageId;
	public int _generalAlterBackgroundColor;
	public int _generalAlterFontColor; 
	public int _generalBackgroundColor;
	public int _generalBorderColor;
	public int _generalButtonColor;
	public String _generalButtonFont;
	public int _generalButtonFontColor;
	public String _generalFont;
	public int _generalFontColor;
	public int _generalFontSize;
	public int _msgBackgroundColor;
	public int _mapImageId;
	public int _messageImageId;
	public int _phoneImageId;
	public int _generalTitleColor;
	public int _numOfGridIcons;
	public boolean _hideSettingsIcon;
	public boolean _hideFacebookIcon;
	public boolean _hideMapIcon;
	public boolean _hideMessageIcon;
	public boolean _hidePhoneIcon;
	public int _theme;
	
	/**
	 * loadImageErr is an out-parameter and needs at least one element. Element 0 is set to true
	 * when any of the six image fetches returns null or empty data, and it is never reset here.
	 * The fetches run one after another in the calling thread.
	 */
	public static Apearence instantiateFromSoapObject(SoapObject response, boolean[] loadImageErr){
		
		Apearence app = new Apearence();
		
		app._interfaceLanguage = SoapResponse.getValueAsInt(response, "AppInterfaceLanguage");
		app._backGroundImageId = SoapResponse.getValueAsInt(response, "BackgroundImageId");
		app._modelsAsList =  SoapResponse.getValueAsBoolean(response, "ButtonListDiplayInEntrenceScreen");
        app._settingsImageId = SoapResponse.getValueAsInt(response, "DefinitionIconImageId");
        app._facebookImageId = SoapResponse.getValueAsInt(response, "FacebookIconImageId");        
        // Colors arrive as hex strings without a leading '#'. getColor returns the given default
        // when a string is null or cannot be parsed.
        app._generalAlterBackgroundColor = getColor(SoapResponse.getValueAsString(response, "GeneraAlterlBackgroundColor"), Color.WHITE);
        app._generalAlterFontColor = getColor(SoapResponse.getValueAsString(response, "GeneraAlterlFontColor") , Color.BLACK);
        app._generalBackgroundColor = getColor(SoapResponse.getValueAsString(response, "GeneralBackgroundColor"), Color.WHITE);
        app._generalBorderColor = getColor(SoapResponse.getValueAsString(response, "GeneralBoderColor"), Color.BLACK);
        app._generalButtonColor = getColor(SoapResponse.getValueAsString(response, "GeneralButtonColor"), Color.WHITE);
        app._generalButtonFont = SoapResponse.getValueAsString(response, "GeneralButtonFont");
        app._generalButtonFontColor = getColor(SoapResponse.getValueAsString(response, "GeneralButtonFontColor") , Color.BLACK);
        app._generalFont = SoapResponse.getValueAsString(response, "GeneralFont");
        app._generalFontColor = getColor(SoapResponse.getValueAsString(response, "GeneralFontColor") , Color.BLACK);
        app._generalFontSize = SoapResponse.getValueAsInt(response, "GeneralFontSize"); 
        app._msgBackgroundColor =  getColor(SoapResponse.getValueAsString(response, "GeneralMsgBgColor"), Color.WHITE);
        app._generalTitleColor = getColor(SoapResponse.getValueAsString(response, "GeneralTitleColor") , Color.BLACK);
        app._mapImageId = SoapResponse.getValueAsInt(response, "MapIconImageId");
        app._messageImageId = SoapResponse.getValueAsInt(response, "MessageIconImageId");
        app._phoneImageId = SoapResponse.getValueAsInt(response, "PhoneIconImageId");
        app._theme = SoapResponse.getValueAsInt(response, "Theme");        
        app._numOfGridIcons = SoapResponse.getValueAsInt(response, "NumOfIconsToDisplayInGrid");
                       
        //Load background
        app._background = getImage(app._backGroundImageId, loadImageErr);
                
        //Load settings icon image
        app._settingsIcon = getImage(app._settingsImageId,loadImageErr);
        
        //Load facebook icon
        app._facebookIcon  = getImage(app._facebookImageId, loadImageErr);
        
        //Load map icon
        app._mapIcon  = getImage(app._mapImageId, loadImageErr);
        
        //Load message icon
        app._messageIcon = getImage(app._messageImageId, loadImageErr);
        
        //Load phone icon
        app._phoneIcon  = getImage(app._phoneImageId, loadImageErr);
        
        app._hideSettingsIcon = SoapResponse.getValueAsBoolean(response, "HideDefinitionIcon");
        app._hideFacebookIcon  = SoapResponse.getValueAsBoolean(response, "HideFacebookIcon");
        app._hideMapIcon  = SoapResponse.getValueAsBoolean(response, "HideMapIcon");
        app._hideMessageIcon = SoapResponse.getValueAsBoolean(response, "HideMessageIcon");
        app._hidePhoneIcon  = SoapResponse.getValueAsBoolean(response, "HidePhoneIcon");
                
        //If not have set font size  - set defualt to 18.
        if(app._generalFontSize == 0)
        	app._generalFontSize = 18;
        
        // A zero value, whatever its cause, is replaced by a default: font size becomes 18 and the
        // grid icon count becomes 4. Any non-zero value, such as 3, passes through unchanged.
        if(app._numOfGridIcons == 0)
        	app._numOfGridIcons = 4; //Set default to 4
        
        return app;	
	}
	
	/**
	 * Styles one view according to its runtime type. Button is tested before TextView because a
	 * Button is a TextView, and ListView before ViewGroup because a ListView is a ViewGroup.
	 * Reordering these branches would change which styling a view receives.
	 */
	public void setAppearence(View view, boolean isParentView){
		
	    	if (view instanceof Button){
	    		// For a parent button the two colors swap roles: the background takes the button
	    		// font color and the text takes the button color.
	    		if(isParentView) {
	    			view.setBackgroundColor(_generalButtonFontColor);
	    			((Button)view).setTextColor(_generalButtonColor);
	    		}else{
	    			view.setBackgroundColor(_generalButtonColor);
	    			((Button)view).setTextColor(_generalButtonFontColor);
	    		}
		    }else if (view instanceof TextView) {
		    	if(isParentView)
		    		((TextView)view).setTextColor(_generalTitleColor);
		    	else
		    		((TextView)view).setTextColor(_generalFontColor);
			}else if(view instanceof ListView){
				// A ListView gets only a divider in the border color, two pixels high. Its branch
				// comes before the ViewGroup one, so it never receives a background.
				ColorDrawable color = new ColorDrawable(_generalBorderColor);
				((ListView)view).setDivider(color);
				((ListView)view).setDividerHeight(2); //TODO - set dynamic
			}else if((view instanceof ViewGroup)) {//Frame/list layout
				// A parent layout gets a gradient built from the general background color with a
				// 0.4 factor, while any other layout gets the flat color.
				if(isParentView)
					view.setBackgroundDrawable(AppUtils.setGradient(_generalBackgroundColor, 0.4f)); //Set gradient
				else
					view.setBackgroundColor(_generalBackgroundColor);	
			}
	}
	
	/**
	 * Sets the logo from the given resources, a gradient built from the alternate background color
	 * with a 0.6 factor, and then the colored title.
	 */
	public void setActionBar(ActionBar actionBar, Resources res, String title) {
		
		//Add logo
		BitmapDrawable logo = AppUtils.getLogoAsDrawable(res);
        actionBar.setIcon(logo);
        
        //Set background color
        actionBar.setBackgroundDrawable(AppUtils.setGradient(_generalAlterBackgroundColor, 0.6f));
        
        setActionBarTitle(actionBar, title);
	}
	
	public void setActionBarTitle(ActionBar actionBar, String title) {
		if(title != null){
			// Masking with 0xFFFFFF drops the alpha byte, so the font tag receives a six-digit RGB
			// value. For example, 0xFF336699 becomes "#336699".
			String hexColor = String.format("#%06X", (0xFFFFFF & _generalAlterFontColor));
	    	actionBar.setTitle(Html.fromHtml("<font color='" + hexColor + "'>" + title + "</font>"));	
		}else{
			// A null title clears the action bar title instead of rendering an empty font tag.
			actionBar.setTitle(null);  
		}		
	}
	
	/**
	 * Prefixes '#' and parses the result with Color.parseColor, which accepts RRGGBB or AARRGGBB.
	 * For example, "FF0000" gives opaque red, while "red" becomes "#red", throws, and leaves the
	 * default in place.
	 */
	public static int getColor(String colorStr, int defualt) {
		int color = defualt;
		if (colorStr != null) {
			try {
				color = Color.parseColor("#" + colorStr);
			} catch (IllegalArgumentException e) {}
		}

		return color;
	}
	
	/**
	 * For id 0 this returns null without fetching and without raising the flag. Otherwise it
	 * fetches the bytes from the URL built for the id, sets the flag on a null or empty result,
	 * and still returns that result.
	 */
	private static byte[] getImage(int imageId,boolean[] loadImageErr){
		
		byte[] image;
		
		if(imageId == 0)
			image = null;
		else{
			image = AppUtils.getRemoteImageData(AppUtils.buildImageUrl(imageId, false));
			if( image == null || image.length == 0 )
				loadImageErr[0] = true;	
		}
		
        return image;
	}
}
