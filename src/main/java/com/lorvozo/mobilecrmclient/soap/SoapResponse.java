/*
 * Holds the outcome of one SoapCall: a complex result, a primitive result, or an error message,
 * together with the request that produced it. Static readers pull a named child of a SoapObject
 * out as a typed value. Each reader returns its type's default (null, 0, 0.0 or false) when the
 * object is null, when the value is null, or when the value's text is null. Numeric readers parse
 * the text and let parse errors propagate.
 */
package com.lorvozo.mobilecrmclient.soap;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SoapResponse 
{
	public SoapObject _responseObject;
	/**
	 * SoapCall sets at most one of these two fields, depending on the runtime type of the
	 * envelope's result.
	 */
	public SoapPrimitive _responsePrimitive;
	public SoapRequest _request; 
	/**
	 * This is set only when SoapCall caught an exception, and holds that exception's message,
	 * which can itself be null.
	 */
	public String _errMsg;
	
	public static String getValueAsString(SoapObject sO, String valueName)
	{
		String returnValue = null;
		
		if(null != sO)
		{
			Object value = sO.getPropertySafely(valueName);
			
			// Only primitive values give text; a nested complex value yields null here.
			if(value instanceof SoapPrimitive)
			{
				returnValue = value.toString();
			}
		}
		
		return returnValue;
	}
	
	public static int getValueAsInt(SoapObject sO, String valueName)
	{
		int returnValue = 0;
		
		if(null != sO)
		{
			Object value = sO.getPropertySafely(valueName);
			
			if(null != value)
			{
				String valAsStr = value.toString();
				if(null != valAsStr)
				{
					// Text such as "12" gives 12; text that is not a number throws
					// NumberFormatException, and nothing here catches it.
					returnValue = Integer.parseInt(valAsStr);
				}
			}
		}
		
		return returnValue;
	}
	
	public static double getValueAsDouble(SoapObject sO, String valueName)
	{
		double returnValue = 0.0;
		
		if(null != sO)
		{
			Object value = sO.getPropertySafely(valueName);
			
			if(null != value)
			{
				String valAsStr = value.toString();
				if(null != valAsStr)
				{
					// Parsed with Double.parseDouble, so "9.5" gives 9.5 and a non-numeric string
					// throws.
					returnValue = Double.parseDouble(valAsStr);
				}
			}
		}
		
		return returnValue;
	}
	
	public static long getValueAsLong(SoapObject sO, String valueName)
	{
		long returnValue = 0;
		
		if(null != sO)
		{
			Object value = sO.getPropertySafely(valueName);
			
			if(null != value)
			{
				String valAsStr = value.toString();
				if(null != valAsStr)
				{
					// Parsed with Long.parseLong, so a value larger than an int still fits.
					returnValue = Long.parseLong(valAsStr);
				}
			}
		}
		
		return returnValue;
	}

	public static boolean getValueAsBoolean(SoapObject sO, String valueName)
	{
		boolean returnValue = false;
		
		if(null != sO)
		{
			Object value = sO.getPropertySafely(valueName);
			
			// Only the exact lowercase text "true" gives true; "True" or "1" give false.
			if((null != value) && ("true".equals(value.toString())))
			{
				returnValue = true;
			}
		}
		
		return returnValue;
	}
	
	public static SoapObject getValueAsSoapObject(SoapObject sO, String valueName)
	{
		SoapObject returnValue = null;
		
		if(null != sO)
		{
			Object value = sO.getPropertySafely(valueName);
			
			if(null != value)
			{
				String valAsStr = value.toString();
				if(null != valAsStr)
				{
					// The named value must be a complex object, because a primitive here makes the
					// cast throw ClassCastException.
					returnValue = (SoapObject)value;
				}
			}
		}
		
		return returnValue;
	}	
}
