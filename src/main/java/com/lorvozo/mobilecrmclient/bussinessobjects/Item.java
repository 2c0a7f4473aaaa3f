/*
 * A catalog item, read from a SOAP object and written back in reduced form.
 * instantiateFromSoapObject copies scalar fields by key and parses the ImageIds children into
 * ints. getItemAsSoapObject builds the outgoing element, and compareTo orders items by category.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Item implements Serializable, Comparable<Item> {
  
  private static final long serialVersionUID = 1L;
  
  public String _color; 
  public String _description;
  public int _id; 
  public String _name; 
  public double _oldPrice;
  public String _pattern;
  public double _price; 
  public String _size;
  public int _categoryId;
  public int[] _imageIds;
  public int _saleId;
  public int _couponId;
  public boolean _blocked;
  
  @Override
  public String toString(){
    return  _name+" - "+_description;
  }
  
  /**
   * Only Description, Id and Name are written. Price, images and the other fields are not sent.
   */
  public SoapObject getItemAsSoapObject(String nspace,String objName){
    SoapObject soapItem = new SoapObject(nspace,objName);
    
    soapItem.addProperty("Description",_description);
    soapItem.addProperty("Id",_id);
    soapItem.addProperty("Name",_name);
    
    return soapItem; 
  }
  
  @SuppressLint("UseSparseArrays")
  public static Item instantiateFromSoapObject(SoapObject soapObj){
    Item res = null;
    if (soapObj != null){
      // _saleId and _couponId are not read here and stay 0.
      res = new Item();
      res._blocked = SoapResponse.getValueAsBoolean(soapObj, "Blocked");
      res._color = SoapResponse.getValueAsString(soapObj, "Color");
      res._description = SoapResponse.getValueAsString(soapObj, "Description");
      res._id = SoapResponse.getValueAsInt(soapObj, "Id");
      res._name = SoapResponse.getValueAsString(soapObj, "Name");
      res._oldPrice = SoapResponse.getValueAsDouble(soapObj, "OldPrice");
      res._pattern = SoapResponse.getValueAsString(soapObj, "Pattern");
      res._price = SoapResponse.getValueAsDouble(soapObj, "Price");
      res._size = SoapResponse.getValueAsString(soapObj, "Size");
      res._categoryId = SoapResponse.getValueAsInt(soapObj, "CategoryId");
      SoapObject imageIdList = SoapResponse.getValueAsSoapObject(soapObj, "ImageIds");
      // _imageIds stays null when ImageIds is absent or empty. Each child must be a SoapPrimitive
      // holding a decimal string, so "42" becomes 42. Other content throws ClassCastException or
      // NumberFormatException.
      if(imageIdList != null && imageIdList.getPropertyCount()>0) {
        res._imageIds = new int[imageIdList.getPropertyCount()];
        for(int i=0; i<imageIdList.getPropertyCount();i++){
          res._imageIds[i] = Integer.parseInt((String)((SoapPrimitive)(imageIdList.getProperty(i))).getValue());
        }
      }
    }
    return res;
  }
  
  public static String GetSoapName(){
    return "Item";
  }

  @Override
  public int compareTo(Item item) {
    // Sorts by _categoryId ascending: categories 3 and 5 give -1 and equal categories give 0. A
    // null argument gives 1.
    int res = 1;
    if(item != null) {
      if(_categoryId<item._categoryId)
        res = -1;
      else if(_categoryId<=item._categoryId)
        res = 0;
    }
    return res;
  }
}
