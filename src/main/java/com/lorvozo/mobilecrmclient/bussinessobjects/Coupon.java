/*
 * Holds one coupon's terms and the downloaded bytes of its image. The terms are its category,
 * item, discount, price, date range, title and description. instantiateFromSoapObject returns null
 * for a null response; otherwise it fills every field and then fetches the image.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Coupon implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int _categoryId;
	public String _desc;
	public double _discount;
	public long _fromDate;
	public int _id;
	public int _imageId;
	public int _itemId;
	public double _price;
	public String _title;
	public long _toDate;
	
	public byte[] _imageData;
	
	/**
	 * Sets loadImageErr[0] to true when the image fetch yields null or empty data. The flag is
	 * never cleared here, so one array can collect failures across many coupons.
	 */
	public static Coupon instantiateFromSoapObject(SoapObject response, boolean[] loadImageErr){
		
		Coupon coupon = null;
		
		if(response == null)
			coupon = null;
		else{
			coupon = new Coupon();
						
			coupon._categoryId = SoapResponse.getValueAsInt(response, "CategoryId");
			coupon._desc =  SoapResponse.getValueAsString(response, "Description");
			coupon._discount =  SoapResponse.getValueAsDouble(response, "Discount");
			coupon._fromDate =  SoapResponse.getValueAsLong(response, "FromDate");
			
			coupon._id = SoapResponse.getValueAsInt(response, "Id");
			coupon._imageId =  SoapResponse.getValueAsInt(response, "ImageId");
			coupon._itemId =  SoapResponse.getValueAsInt(response, "ItemId");
			coupon._price =  SoapResponse.getValueAsDouble(response, "Price");
			coupon._title =  SoapResponse.getValueAsString(response, "Title");
			coupon._toDate =  SoapResponse.getValueAsLong(response, "ToDate");
			
			// Load image
			coupon._imageData = getImage(coupon._imageId, loadImageErr);
		}
		return coupon;
	}
			
	/**
	 * Image id 0 means there is no image: nothing is fetched, _imageData stays null and no error
	 * is flagged.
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
