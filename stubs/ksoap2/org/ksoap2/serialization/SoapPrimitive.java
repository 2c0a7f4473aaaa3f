/*
 * Replacement for ksoap2-android's SoapPrimitive (not served by any registry here), written from the
 * app's callers: an XML element that holds text; the value is that text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive
{
	private final Object value;

	/**
	 * Takes only the value; ksoap2's constructor also takes a namespace and name.
	 */
	public SoapPrimitive(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public String toString()
	{
		return value == null ? null : value.toString();
	}
}
