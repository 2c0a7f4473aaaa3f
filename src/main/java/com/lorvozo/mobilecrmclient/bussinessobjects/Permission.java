/*
 * A permission option read from SOAP, holding an id, description text and whether it is marked. A
 * null input gives null.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Permission implements Serializable {
  
  private static final long serialVersionUID = 1L;
  public String _description;
  public int _id;
  public boolean _marked;
  
  public static Permission instantiateFromSoapObject(SoapObject soapObj){
    Permission res = null;
    if(soapObj != null){
      res = new Permission();
      res._id = SoapResponse.getValueAsInt(soapObj, "Id");
      // Marked is read as a boolean through SoapResponse. The description comes from the
      // PermissionDescription key, not Description.
      res._marked = SoapResponse.getValueAsBoolean(soapObj, "Marked");
      res._description = SoapResponse.getValueAsString(soapObj, "PermissionDescription");
    }
    return res;
  }
}
