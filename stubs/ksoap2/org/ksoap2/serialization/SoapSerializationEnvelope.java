/*
 * Replacement for ksoap2-android's SoapSerializationEnvelope (not served by any registry here),
 * written from the app's callers: writes a SOAP 1.1 envelope (headerOut as the header, the output
 * object as the body, .NET style with implicit types) and reads the reply into SoapObject and
 * SoapPrimitive trees, with kxml2 for the XML.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Element[] headerOut;
	/**
	 * Never read, and no xsi:type is ever written here, whereas ksoap2 writes xsi:type attributes
	 * when this is false.
	 */
	public boolean implicitTypes;
	public boolean dotNet;
	private SoapObject bodyOut;
	private Object bodyIn;
	private String fault;

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(SoapObject soapObject)
	{
		bodyOut = soapObject;
	}

	/** The result inside the method's response element; a SOAP fault throws its faultstring. */
	public Object getResponse() throws IOException
	{
		if (fault != null)
			throw new IOException(fault);
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0)
			return null;
		// Only the first property, where ksoap2 gives a Vector of them all when there are several.
		return ((SoapObject) bodyIn).getProperty(0);
	}

	public void write(XmlSerializer out) throws IOException
	{
		out.setPrefix("v", ENV);
		out.setPrefix("i", XSI);
		out.startTag(ENV, "Envelope");
		if (headerOut != null)
		{
			out.startTag(ENV, "Header");
			for (Element header : headerOut)
				header.write(out);
			out.endTag(ENV, "Header");
		}
		out.startTag(ENV, "Body");
		if (bodyOut != null)
		{
			if (dotNet)
				out.setPrefix("", bodyOut.namespace);
			writeObject(out, bodyOut.namespace, bodyOut.name, bodyOut);
		}
		out.endTag(ENV, "Body");
		out.endTag(ENV, "Envelope");
	}

	private void writeObject(XmlSerializer out, String namespace, String name, Object value) throws IOException
	{
		out.startTag(namespace, name);
		if (value == null)
			out.attribute(XSI, "nil", "true");
		else if (value instanceof SoapObject)
		{
			SoapObject object = (SoapObject) value;
			for (PropertyInfo info : object.properties)
			{
				// Children without a namespace of their own are in their parent's namespace.
				String childNamespace = info.value instanceof SoapObject ? ((SoapObject) info.value).namespace
						: info.namespace != null ? info.namespace : namespace;
				writeObject(out, childNamespace, info.name, info.value);
			}
		}
		else
			out.text(value.toString());
		out.endTag(namespace, name);
	}

	/** Reads the envelope; the parser stands before its first tag and processes namespaces. */
	public void parse(XmlPullParser in) throws IOException, XmlPullParserException
	{
		in.nextTag();
		in.require(XmlPullParser.START_TAG, ENV, "Envelope");
		in.nextTag();
		if (in.getName().equals("Header"))
		{
			readValue(in);
			in.nextTag();
		}
		in.require(XmlPullParser.START_TAG, ENV, "Body");
		in.nextTag();
		if (in.getEventType() == XmlPullParser.START_TAG)
		{
			Object body = readValue(in);
			if (body instanceof SoapObject && ((SoapObject) body).name.equals("Fault"))
			{
				Object faultString = ((SoapObject) body).getPropertySafely("faultstring");
				fault = faultString == null || faultString.toString() == null ? "SOAP fault" : faultString.toString();
			}
			bodyIn = body;
		}
	}

	/**
	 * Reads the element at the parser: xsi:nil gives null, text gives a SoapPrimitive, child
	 * elements or no content give a SoapObject. The parser ends on the element's end tag.
	 */
	private Object readValue(XmlPullParser in) throws IOException, XmlPullParserException
	{
		String namespace = in.getNamespace();
		String name = in.getName();
		// Only xsi:nil is read; xsi:type, id and href are ignored, where ksoap2 uses them for
		// typed values and multiref references.
		boolean nil = "true".equals(in.getAttributeValue(XSI, "nil"));
		SoapObject object = new SoapObject(namespace, name);
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = in.next()) != XmlPullParser.END_TAG)
		{
			if (event == XmlPullParser.START_TAG)
			{
				String childName = in.getName();
				object.addProperty(childName, readValue(in));
			}
			else if (event == XmlPullParser.TEXT)
				text.append(in.getText());
		}
		if (nil)
			return null;
		if (object.getPropertyCount() == 0 && text.length() > 0)
			return new SoapPrimitive(text.toString());
		return object;
	}
}
