/*
 * Describes one SOAP call: where to send it, which operation and action to name, and the
 * properties and nested objects that SoapCall puts into the body in list order.
 */
package com.lorvozo.mobilecrmclient.soap;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class SoapRequest 
{
    // Soap Service info
    public String _url;
    public String _path;
    /**
     * When true, SoapCall uses HTTPS on port 443; when false it uses plain HTTP to the same host
     * and path.
     */
    public boolean _useSSL;

    // Function call names
    public String _namespace;
    public String _methodName;
    public String _soapAction;   
    
    public ArrayList<SoapProperty> _properties = new ArrayList<SoapProperty>();
    /**
     * These are added after all _properties, each as a nested element.
     */
    public ArrayList<SoapObject> _objects = new ArrayList<SoapObject>();
}
