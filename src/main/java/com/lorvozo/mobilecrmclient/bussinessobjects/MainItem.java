/*
 * Builds a styled entry (text, link, colors, weight, font size and image) from a SOAP object and
 * downloads its image right away. Colors fall back to a white background and black text through
 * Apearence.getColor. A failed download sets errorList[0] to true instead of throwing, so one
 * array of at least one element can collect failures across many entries.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.graphics.Color;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class MainItem implements Serializable {

  private static final long serialVersionUID = 1L;

  public int _backGroundColor;
  public int _fontSize;
  public byte[] _imageData;
  public int _imageId;
  public String _text;
  public int _textColor;
  public String _url;
  public int _weight;

  

  public static MainItem instantiateFromSoapObject(SoapObject objSoap, boolean[] errorList) {
    MainItem res = null;
    if (objSoap != null) {
      res = new MainItem();
      res._text = SoapResponse.getValueAsString(objSoap, "Text");
      res._url = SoapResponse.getValueAsString(objSoap, "Url");
      res._imageId = SoapResponse.getValueAsInt(objSoap, "ImageId");
      res._backGroundColor = Apearence.getColor(SoapResponse.getValueAsString(objSoap, "BackgroundColor"), Color.WHITE);
      res._textColor = Apearence.getColor(SoapResponse.getValueAsString(objSoap, "TextColor"), Color.BLACK);
      res._weight = SoapResponse.getValueAsInt(objSoap, "Weight");
      res._fontSize = SoapResponse.getValueAsInt(objSoap, "FontSize");      
      res._imageData = getImage(res._imageId, errorList);
    }

    return res;
  }
  
  private static byte[] getImage(int imageId, boolean[] errorList) {
    byte[] data = null;
    // An id of 0 means no image: nothing is downloaded, data stays null and no error is flagged.
    // The flag is only ever set and never cleared here.
    if (imageId != 0) {
      String url = AppUtils.buildImageUrl(imageId, false);
      data = AppUtils.getRemoteImageData(url);
      if (data == null || data.length == 0) {
        errorList[0] = true;
      }
    }
    return data;
  }

}
