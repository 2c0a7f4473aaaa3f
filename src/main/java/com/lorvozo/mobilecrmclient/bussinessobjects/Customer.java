/*
 * A plain serializable holder for a customer's name, phone, email and postal address fields, with
 * no behavior.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import java.io.Serializable;

public class Customer implements Serializable{
		
	private static final long serialVersionUID = 1L;
	
	public String _name;
	public String _phone;
	public String _email;
	public String _street;
	public String _house;
	public String _city;	
	public String _areaCode;
	public String _poBox;	
}
