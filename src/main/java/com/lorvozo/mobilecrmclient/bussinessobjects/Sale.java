/*
 * Builds a Sale from one SOAP result object by reading each field by its element name through the
 * SoapResponse readers, then records the ids of the nested sale items. Text fields come back null
 * and numbers come back zero when the source object or value is null. Item ids are gathered as map
 * keys only, so repeated ids collapse into one entry.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("UseSparseArrays")
public class Sale implements Serializable 
{
	private static final long serialVersionUID = 1L;
	public int _categoryId;
	public int _id;
	public String _saleContent;
	public String _saleEndDate;
	public String _saleHeader;
	public String _saleStartDate;
	public double _price;
	public double _discount;
	public int _imageId;
	/**
	 * The ids are stored as keys and every value is left null, so the map acts as a set of item
	 * ids.
	 */
	public HashMap<Integer, Object> _itemIds = new HashMap<Integer, Object>();		
	
	@SuppressLint("UseSparseArrays")
	public static Sale instantiateFromSoapObject(SoapObject sO)
	{
		// A null source gives a null Sale, not an empty one, so callers must check the result.
		if(null == sO)
		{
			return null;
		}
		
		Sale returnValue = new Sale();
		
		returnValue._categoryId = SoapResponse.getValueAsInt(sO, "CategoryId");
		returnValue._id = SoapResponse.getValueAsInt(sO, "SaleId");
		returnValue._saleContent = SoapResponse.getValueAsString(sO, "SaleContent");
		returnValue._saleEndDate = SoapResponse.getValueAsString(sO, "SaleEndDate");
		returnValue._saleHeader = SoapResponse.getValueAsString(sO, "SaleHeader");
		returnValue._saleStartDate = SoapResponse.getValueAsString(sO, "SaleStartDate");
		returnValue._imageId = SoapResponse.getValueAsInt(sO, "ImageId");
		returnValue._discount = SoapResponse.getValueAsDouble(sO, "SaleDiscount");
		returnValue._price = SoapResponse.getValueAsDouble(sO, "SalePrice");
		
		SoapObject soapItems = SoapResponse.getValueAsSoapObject(sO, "SaleItems");
		
		// With no items the field keeps its empty initial map, so _itemIds is never null after
		// this method.
		if(null != soapItems && soapItems.getPropertyCount() > 0)
		{
			returnValue._itemIds = new HashMap<Integer, Object>();
			
			for (int i = 0; i< soapItems.getPropertyCount(); i++)
			{
				// Each child must be a complex object, because a primitive child here would throw
				// ClassCastException; only the parsed item's _id is kept.
				Item item = Item.instantiateFromSoapObject((SoapObject)soapItems.getProperty(i));
				returnValue._itemIds.put(item._id, null);
			}
		}
		
		return returnValue;
	}
}
