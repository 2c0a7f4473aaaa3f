/*
 * One order line with its price breakdown: unit, sale and coupon prices and discounts, the final
 * unit price and the quantity. instantiateFromSoapObject copies each field by its response key.
 * getAsSoapObject writes the same thirteen keys back, including the Cupon spelling, so both
 * methods must use identical keys for a line to round-trip.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class OrderedItem implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * All amounts are stored as received. Nothing in this class computes one price from another, so
   * _finalUnitPrice is not checked against the discounts.
   */
  public double _couponDiscount;
  public int _couponId;
  public double _couponPrice;
  public double _finalUnitPrice;
  public int _imageId;
  public int _itemId;
  public String _name;
  public String _priceDescStr;
  public int _quantity;
  public double _saleDiscount;
  public int _saleId;
  public double _salePrice;
  public double _unitPrice;
  
  
  /**
   * A null input returns null, and Order skips such lines when building its map.
   */
  public static OrderedItem instantiateFromSoapObject(SoapObject soapObj){
    OrderedItem res = null;
    
    if(soapObj != null){
      res = new OrderedItem();
      res._couponDiscount = SoapResponse.getValueAsDouble(soapObj, "CuponDiscount");
      res._couponId = SoapResponse.getValueAsInt(soapObj, "CuponId");
      res._couponPrice = SoapResponse.getValueAsDouble(soapObj, "CuponPrice");
      res._finalUnitPrice = SoapResponse.getValueAsDouble(soapObj, "FinalUnitPrice");
      res._imageId = SoapResponse.getValueAsInt(soapObj, "ImageId");
      res._itemId = SoapResponse.getValueAsInt(soapObj, "ItemId");
      res._name = SoapResponse.getValueAsString(soapObj, "Name");
      res._priceDescStr = SoapResponse.getValueAsString(soapObj, "PriceDescription");
      res._quantity = SoapResponse.getValueAsInt(soapObj, "Quantity");
      res._saleDiscount = SoapResponse.getValueAsDouble(soapObj, "SaleDiscount");
      res._saleId = SoapResponse.getValueAsInt(soapObj, "SaleId");
      res._salePrice = SoapResponse.getValueAsDouble(soapObj, "SalePrice");
      res._unitPrice = SoapResponse.getValueAsDouble(soapObj, "UnitPrice");
    }
    
    
    return res;
  }
  
  
  /**
   * A null item still yields an OrderedItem element, with no properties.
   */
  public static SoapObject getAsSoapObject(OrderedItem item, String nspace){
    SoapObject objSoap = new SoapObject(nspace, "OrderedItem" );
    if(item != null){
      objSoap.addProperty(SoapUtils.buildProperty("CuponId", item._couponId));
      // Doubles are sent as Double.toString text, so 12.5 becomes "12.5" and 10 becomes "10.0".
      // Ints are passed to buildProperty as numbers.
      objSoap.addProperty(SoapUtils.buildProperty("CuponDiscount", Double.toString(item._couponDiscount)));
      objSoap.addProperty(SoapUtils.buildProperty("CuponPrice", Double.toString(item._couponPrice)));
      objSoap.addProperty(SoapUtils.buildProperty("FinalUnitPrice", Double.toString(item._finalUnitPrice)));
      objSoap.addProperty(SoapUtils.buildProperty("ImageId", item._imageId));
      objSoap.addProperty(SoapUtils.buildProperty("ItemId", item._itemId));
      // Strings are passed to buildProperty unchanged, so a null name or price description reaches
      // it as null.
      objSoap.addProperty(SoapUtils.buildProperty("Name", item._name));
      objSoap.addProperty(SoapUtils.buildProperty("PriceDescription", item._priceDescStr));
      objSoap.addProperty(SoapUtils.buildProperty("Quantity", item._quantity));
      objSoap.addProperty(SoapUtils.buildProperty("SaleDiscount", Double.toString(item._saleDiscount)));
      objSoap.addProperty(SoapUtils.buildProperty("SaleId", item._saleId));
      objSoap.addProperty(SoapUtils.buildProperty("SalePrice", Double.toString(item._salePrice)));
      objSoap.addProperty(SoapUtils.buildProperty("UnitPrice", Double.toString(item._unitPrice)));

    }

    
    return objSoap;
  }
  
}
