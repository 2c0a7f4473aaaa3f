/*
 * A chat message read from SOAP: its content, timestamp and whether the owner sent it. compareTo
 * orders by _date ascending, so sorting lists the oldest first.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Message implements Serializable, Comparable<Message> {

  private static final long serialVersionUID = 1L;
  
  public String _content;
  public boolean _fromOwner;
  public long _date;

  public static Message instantiateFromSoapObject(SoapObject soapObj){
    Message res = null;
    if(soapObj != null){
      res = new Message();
      res._content = SoapResponse.getValueAsString(soapObj, "Content");
      res._date = SoapResponse.getValueAsLong(soapObj, "Date");
      res._fromOwner = SoapResponse.getValueAsBoolean(soapObj, "FromOwner");
    }
    return res;
  }

  @Override
  public int compareTo(Message msg) {
    // Dates 100 and 200 give -1 and equal dates give 0. A null argument gives 1.
    int res = 1;
    if(msg != null) {
      if(_date<msg._date)
        res = -1;
      else if(_date<=msg._date)
        res = 0;      
    }
    return res;
  }
}
