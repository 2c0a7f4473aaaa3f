/*
 * An order with contact details and its lines, converted between SOAP and objects in both
 * directions. Reading copies header fields and builds OrderedItem objects into a map keyed by item
 * id. Writing emits a fixed sequence of header properties, with the lines nested under
 * OrderedItems. compareTo puts the newest orders first.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.annotation.SuppressLint;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;
import com.lorvozo.mobilecrmclient.soap.SoapUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("UseSparseArrays")
public class Order implements Serializable, Comparable<Order> {
  
  
  private static final long serialVersionUID = 1L;
  public String _address;
  public String _email;
  public String _name;
  /**
   * The map is keyed by item id, so two lines with the same id keep only the later one. Iteration
   * over values() does not follow response order.
   */
  public HashMap<Integer, OrderedItem> _orderedItems = new HashMap<Integer, OrderedItem>();
  public long _date;
  public String _phone;
  public String _status;
  public boolean _open;

  public static Order instantiateFromSoapObject(SoapObject soapObj){
    Order res = null;
    
    if(soapObj != null){
      res = new Order();
      res._address = SoapResponse.getValueAsString(soapObj, "Address");
      res._email = SoapResponse.getValueAsString(soapObj, "Email");
      res._name = SoapResponse.getValueAsString(soapObj, "Name");
      res._date = SoapResponse.getValueAsLong(soapObj, "OrderDate");
      res._phone = SoapResponse.getValueAsString(soapObj, "PhoneNumber");
      res._status = SoapResponse.getValueAsString(soapObj, "Status");
      // _open is always false after loading and is not taken from the response.
      res._open = false;
      SoapObject orderedItemsSoapObj = SoapResponse.getValueAsSoapObject(soapObj, "OrderedItems");
      if(orderedItemsSoapObj!= null){
        if(orderedItemsSoapObj.getPropertyCount()>0){          
          for(int i=0; i<orderedItemsSoapObj.getPropertyCount(); i++){
            OrderedItem item = OrderedItem.instantiateFromSoapObject((SoapObject)orderedItemsSoapObj.getProperty(i));
            // Children that are null are skipped rather than stored under a key.
            if(item != null){
              res._orderedItems.put(item._itemId, item);
            }
          }
        }
      }
      
    }
    return res;
  }
  
  /**
   * Email and _open are not written, and Status is always sent as null whatever _status holds. A
   * null order still yields an empty order element.
   */
  public static SoapObject getAsSoapObject(Order order, String nspace){
    SoapObject objSoap = new SoapObject(nspace, "order" );
    if(order != null){
      objSoap.addProperty(SoapUtils.buildProperty("Address", order._address));
      objSoap.addProperty(SoapUtils.buildProperty("Name", order._name));
      objSoap.addProperty(SoapUtils.buildProperty("OrderDate", order._date));
      SoapObject orderedItemsObj = new SoapObject(nspace, "OrderedItems");
      for(OrderedItem orderedItem:order._orderedItems.values()){
        SoapObject orderedItemObj = OrderedItem.getAsSoapObject(orderedItem, nspace);
        orderedItemsObj.addSoapObject(orderedItemObj);
      }
      objSoap.addSoapObject(orderedItemsObj);
      objSoap.addProperty(SoapUtils.buildProperty("PhoneNumber", order._phone));
      objSoap.addProperty(SoapUtils.buildProperty("Status", null));
    }
    return objSoap;
  }

  @Override
  public int compareTo(Order orderSecond) {
    int res = 1;
    if(orderSecond != null) {
      // Orders by _date descending: dates 200 and 100 give -1, so the later order sorts first. A
      // null argument gives 1.
      if(_date>orderSecond._date)
        res = -1;
      else if(_date>=orderSecond._date)
        res = 0;      
    }
    return res;
  }
}
