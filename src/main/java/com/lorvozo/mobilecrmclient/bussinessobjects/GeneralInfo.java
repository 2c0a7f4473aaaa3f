/*
 * Builds the business profile from one SOAP object. Text and URL fields are copied by key. The
 * logo is downloaded when an image id is present. Each child of the Branches element becomes a
 * Branch through Branch.instantiateFromSoapObject. A null input gives null and nothing is fetched.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class GeneralInfo implements Serializable {
  
  private static final long serialVersionUID = 1L;
  public String _aboutUs;
  public String _businessName;
  public String _phoneNumber;
  public String _url;
  public double _latitude;
  public double _longitude;
  public String _splashBackground;
  public String _helpUrl;
  public String _privacyPolicyUrl;
  public String _facebookLandingPage;
  public String _facebookAppName;
  public byte[] _logo;
  public Branch[] _branches;
  public int _useCouponCode;
  public int _imageId;
  
  public static GeneralInfo instantiateFromSoapObject(SoapObject soapObj){
    GeneralInfo res = null;
    if(soapObj != null) {
      res = new GeneralInfo();
      res._aboutUs = SoapResponse.getValueAsString(soapObj, "AboutUs");
      // The lookup key BussinesName must match the response element's name exactly as written.
      res._businessName = SoapResponse.getValueAsString(soapObj, "BussinesName");
      res._phoneNumber = SoapResponse.getValueAsString(soapObj, "PhoneNumber");
      res._imageId = SoapResponse.getValueAsInt(soapObj, "ImageId");
      res._latitude = SoapResponse.getValueAsDouble(soapObj, "Latitude");
      res._longitude = SoapResponse.getValueAsDouble(soapObj, "Longitude");
      res._splashBackground = SoapResponse.getValueAsString(soapObj, "SplashBackground");
      res._helpUrl = SoapResponse.getValueAsString(soapObj, "SupportLinkStr");
      res._privacyPolicyUrl = SoapResponse.getValueAsString(soapObj, "PrivacyStr");
      res._facebookLandingPage = SoapResponse.getValueAsString(soapObj, "FacebookLandingPage");
      res._facebookAppName = SoapResponse.getValueAsString(soapObj, "FacebookAppName");
      // _useCouponCode is set to a fixed constant and is not read from the response.
      res._useCouponCode = 1111;
      res._url = SoapResponse.getValueAsString(soapObj, "WebsiteUrl");
      // The logo is fetched only for a positive image id, on the calling thread. For zero or
      // negative ids, _logo stays null.
      if(res._imageId>0)
        res._logo = AppUtils.getRemoteImageData(AppUtils.buildImageUrl(res._imageId, true));
      SoapObject branchesObj = SoapResponse.getValueAsSoapObject(soapObj, "Branches");
      
      // _branches stays null when Branches is missing or empty, so callers must check it before
      // iterating. Each child is cast to SoapObject, which throws ClassCastException if a child is
      // not one.
      if(branchesObj !=null && branchesObj.getPropertyCount()>0){
        res._branches = new Branch[branchesObj.getPropertyCount()];
        for(int i=0; i<branchesObj.getPropertyCount();i++){
          res._branches[i] = Branch.instantiateFromSoapObject((SoapObject)branchesObj.getProperty(i));         
        }
      }
        
    }
    
    return res;
  }
  
}
