/*
 * Holds one branch's contact details, address and coordinates, copied field by field from a SOAP
 * object. A null response yields null rather than an empty Branch, so callers must check the
 * result before using it.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Branch implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String _additionalCellNumber;
	public String _additionalEmail;
	public String _additionalPhoneNumber;
	public String _additonalFaxNumber;
	public String _branchName;
	
	public String _cellNumber;
	public String _contactName;
	public String _email;
	public String _faxNumber;
	
	/**
	 * Latitude and longitude are primitive doubles, so a Branch cannot mark them as absent. They
	 * hold whatever getValueAsDouble returned for the element.
	 */
	public double _latitude;
	public double _longitude;
	
	public String _phoneNumber;
	public String _street;
	public String _town;	
	
	
	/**
	 * Every key is a response element name exactly as written, including "AdditonalFaxNumber".
	 * Editing a key here means it no longer matches the element the server sends.
	 */
	public static Branch instantiateFromSoapObject(SoapObject response){
		
		Branch branch = null;
		
		if(response == null)
			branch = null;
		else{
			branch = new Branch();
						
			branch._additionalCellNumber = SoapResponse.getValueAsString(response, "AdditionalCellNumber");
			branch._additionalEmail = SoapResponse.getValueAsString(response, "AdditionalEmail");
			branch._additionalPhoneNumber = SoapResponse.getValueAsString(response, "AdditionalPhoneNumber");
			branch._additonalFaxNumber =  SoapResponse.getValueAsString(response, "AdditonalFaxNumber");
			branch._branchName = SoapResponse.getValueAsString(response, "BranchName");
			branch._cellNumber = SoapResponse.getValueAsString(response, "CellNumber");
			branch._contactName = SoapResponse.getValueAsString(response, "ContactName");
			branch._email = SoapResponse.getValueAsString(response, "Email");						
			branch._faxNumber = SoapResponse.getValueAsString(response, "FaxNumber");
			branch._latitude = SoapResponse.getValueAsDouble(response, "Latitude");
			branch._longitude = SoapResponse.getValueAsDouble(response, "Longitude");
			branch._phoneNumber = SoapResponse.getValueAsString(response, "PhoneNumber");
			branch._street = SoapResponse.getValueAsString(response, "Street");
			branch._town = SoapResponse.getValueAsString(response, "Town");
		}
		
		return branch;
	}
		
}
