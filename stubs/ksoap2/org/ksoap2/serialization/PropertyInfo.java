/*
 * Replacement for ksoap2-android's PropertyInfo (not served by any registry here), written from the
 * app's callers: one named value of a SoapObject, optionally in its own XML namespace.
 */
package org.ksoap2.serialization;

public class PropertyInfo
{
	String name;
	String namespace;
	Object value;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
