/*
 * Replacement for ksoap2-android's SoapObject (not served by any registry here), written from the
 * app's callers: an XML element with child elements, kept as named properties in document order.
 * A property's value is a SoapObject (child elements or an empty element), a SoapPrimitive (text)
 * or null (xsi:nil).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject
{
	final String namespace;
	final String name;
	final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		PropertyInfo info = new PropertyInfo();
		info.setName(name);
		info.setValue(value);
		return addProperty(info);
	}

	public SoapObject addProperty(PropertyInfo info)
	{
		properties.add(info);
		return this;
	}

	public SoapObject addSoapObject(SoapObject object)
	{
		return addProperty(object.name, object);
	}

	public int getPropertyCount()
	{
		return properties.size();
	}

	public Object getProperty(int index)
	{
		return properties.get(index).value;
	}

	/** The first property of that name, or, when there is none, a placeholder whose text is null. */
	public Object getPropertySafely(String name)
	{
		for (PropertyInfo info : properties)
		{
			if (info.name.equals(name))
				return info.value;
		}
		return new SoapObject(null, null);
	}

	public String toString()
	{
		// Only the element name, unlike ksoap2, whose toString also lists each property as
		// name=value inside braces.
		return name;
	}
}
