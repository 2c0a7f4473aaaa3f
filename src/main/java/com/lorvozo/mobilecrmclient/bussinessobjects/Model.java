/*
 * A module entry loaded from SOAP. It holds its icon bytes and saves its background image through
 * SavedImages. A failed icon download or a failed background save sets errorList[0], and errorList
 * must have at least one element. compareTo orders modules by _priority ascending.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.graphics.Color;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.SavedImages;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Model implements Serializable, Comparable<Model>{
  private static final long serialVersionUID = 1L;
  public String _name;
  public int _id;
  public boolean _active;
  public int _imageId;
  public byte[] _icon;
  public int _backGroundImageId;
  public int _priority;
  public int _buttonBackgroundColor;
  
  
  public static Model instantiateFromSoapObject(SoapObject soapObj, boolean[] errorList){
    Model res = null;
    
    if(soapObj != null){
      res = new Model();
      res._id = SoapResponse.getValueAsInt(soapObj, "Id");
      res._name = SoapResponse.getValueAsString(soapObj, "ModuleName");
      res._imageId = SoapResponse.getValueAsInt(soapObj, "ImageId");
      res._active =SoapResponse.getValueAsBoolean(soapObj, "Active");
      res._backGroundImageId = SoapResponse.getValueAsInt(soapObj, "BackGroundImageId");
      res._buttonBackgroundColor = Apearence.getColor(SoapResponse.getValueAsString(soapObj, "EntrenceButtonBackgroundColor"), Color.WHITE);
      res._icon = getImage(res._imageId, errorList);
      res._priority = SoapResponse.getValueAsInt(soapObj, "Priority");
      
      // keep an earlier icon load error instead of overwriting it
      errorList[0] = !SavedImages.saveImage(res._backGroundImageId) || errorList[0];
    }
    return res;
  }
  
  /**
   * An id of 0 skips the download and leaves the icon null without an error. A null or empty
   * download sets the flag.
   */
  private static byte[] getImage(int imageId, boolean[] errorList) {
    byte[] data = null;
    if (imageId != 0) {
      String url = AppUtils.buildImageUrl(imageId, false);
      data = AppUtils.getRemoteImageData(url);
      if (data == null || data.length == 0) {
        errorList[0] = true;
      }
    }
    return data;
  }

  @Override
  public int compareTo(Model second) {
    // Priorities 1 and 2 give -1 and equal priorities give 0. A null argument gives 1.
    int res = 1;
    if(second != null) {
      if(_priority<second._priority)
        res = -1;
      else if(_priority<=second._priority)
        res = 0;      
    }
    return res;
  }
}
