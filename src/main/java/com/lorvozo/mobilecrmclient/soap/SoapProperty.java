/*
 * Holds one name and value pair that SoapCall adds to the request body.
 */
package com.lorvozo.mobilecrmclient.soap;

public class SoapProperty 
{
	public SoapProperty(String name, Object value)
	{
		_name = name;
		_value = value;	
	}
	
	public String _name;
	public Object _value;
}
