/*
 * Turns SoapRequest descriptions into SOAP 1.1 calls with the ksoap2 library, and builds the
 * request for each backend operation. Every Build method starts from getRequest, which fills in
 * the fixed host, service path, namespace, action prefix and HTTPS. Each builder then appends the
 * named parameters that operation expects, in wire order. SoapCall wraps those parameters and
 * objects in one element named after the operation and adds a WS-Addressing Action header. It
 * sends the call and returns a SoapResponse holding the result or the error message, never
 * throwing for failures in its try block. MOBILE_APP_GUID is read from app resources at class
 * initialisation, so the application context must be available before this class is first used.
 */
package com.lorvozo.mobilecrmclient.soap;

import android.util.Log;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.MyApplication;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.kxml2.kdom.Element;

public class SoapUtils 
{
	/**
	 * The resource is looked up by name through AppUtils.getRes and read once when the class
	 * initialises. Every request that sends mobileAppGuidStr uses this value.
	 */
	public final static String MOBILE_APP_GUID = MyApplication.getAppContext().getString(AppUtils.getRes("string","mobileAppGuid"));
	public final static String URL = "soap-backend.example";
	public final static String PATH = "Service1.svc";
	public final static String NAMESPACE = "http://soap-api.example/appservice";
	/**
	 * An operation's SOAP action is this prefix plus its name, so GetSales gets NAMESPACE +
	 * "/IService1/GetSales".
	 */
	public final static String ACTION = NAMESPACE + "/IService1/";
	
	/**
	 * Builds the envelope, sends it synchronously and fills a SoapResponse. It blocks for the
	 * network round trip, so it belongs on a background thread such as SoapCallLoader's. _request
	 * is set on success and on failure, so callers can match each response to its request.
	 */
	public static SoapResponse SoapCall(SoapRequest request)
	{
		SoapResponse response = new SoapResponse();
		
		try
		{
			// The outer element is named after the operation in the request namespace, and every
			// parameter becomes its child.
			SoapObject enclosingRequest = new SoapObject(request._namespace, request._methodName);
			
			Iterator<SoapProperty> propIterator =  request._properties.iterator(); 
			
			while(propIterator.hasNext())
			{				
				SoapProperty curProperty = propIterator.next();
				
				// Properties are added before the nested objects, so the children appear in that
				// order within each list's own order.
				enclosingRequest.addProperty(curProperty._name, curProperty._value);
			}
			
			Iterator<SoapObject> objectIterator =  request._objects.iterator();
			
			while(objectIterator.hasNext())
			{
				SoapObject curObject = objectIterator.next();

				enclosingRequest.addSoapObject(curObject);
			}
			
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // The header carries the operation's SOAP action as a WS-Addressing Action element, in
            // addition to the action passed to call().
            soapEnvelope.headerOut = buildHeader(request._url, request._soapAction);
            // implicitTypes leaves out xsi:type attributes, and dotNet switches ksoap2 to the
            // element layout that .NET services expect.
            soapEnvelope.implicitTypes = true;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(enclosingRequest);

            if (request._useSSL)
            {
                // Port 443, the path prefixed with "/", and a 10000 ms timeout, giving host
                // soap-backend.example and file /Service1.svc.
                HttpsTransportSE hts = new HttpsTransportSE(request._url, 443, "/" + request._path, 10000);
                hts.debug = false;
                hts.call(request._soapAction, soapEnvelope);
            }
            else
            {
                HttpTransportSE ht = new HttpTransportSE("http://" + request._url + "/" + request._path, 10000);
                ht.debug = false;
                ht.call(request._soapAction, soapEnvelope);

                if (ht.debug)
                {
                    Log.d("dump Request: ",ht.requestDump);
                    Log.d("dump response: ", ht.responseDump);
                }
            }

            // A complex result goes to _responseObject and a simple one to _responsePrimitive; any
            // other result type leaves both null and _errMsg unset.
            Object responseEnvelope = soapEnvelope.getResponse();

            if (responseEnvelope instanceof SoapObject)
            {
                response._responseObject = (SoapObject)soapEnvelope.getResponse();
            }
            else if (responseEnvelope instanceof SoapPrimitive)
            {
                response._responsePrimitive = (SoapPrimitive)soapEnvelope.getResponse();
            }
		}
		catch(Exception e)
		{
			// Transport, timeout and parsing errors, and anything getResponse throws, all end
			// here; the response then has no result, and the message may be null.
			response._errMsg = e.getMessage();
		}
		
		response._request = request;
		
		return response;
	}

    /**
     * Builds a one-element header array holding a WS-Addressing Action element. Its text is the
     * SOAP action, and mustUnderstand="1" means the service may not ignore it.
     */
    private static Element[] buildHeader(String url, String soapAction)
    {
        List<Element> headers = new ArrayList<Element>();

        Element action = new Element()
                .createElement("http://www.w3.org/2005/08/addressing", "Action");
        action.addChild(Element.TEXT, soapAction);

        action.setAttribute("http://www.w3.org/2005/08/addressing",
                "mustUnderstand", "1");

        headers.add(action);

        // The list is copied into an array because headerOut takes an Element array.
        Element[] header = new Element[headers.size()];
        headers.toArray(header);

        return header;
    }
	
	/**
	 * Every builder starts here, so all calls go over HTTPS to the same host, path and namespace
	 * unless a builder changes the fields afterwards.
	 */
	private static SoapRequest getRequest(String functionName)
	{
		SoapRequest request = new SoapRequest();

		// The operation name is used twice: as the action suffix and as the outer element name, so
		// both always match.
		request._soapAction = ACTION + functionName;
		request._methodName = functionName;
		request._namespace = NAMESPACE;
		request._url = URL;
		request._path = PATH;
		request._useSSL = true;

		return request;
	}

	public static SoapRequest BuildGetGeneralInfoSoapRequest(long lastUpdate)
	{
		SoapRequest request = getRequest("GetGeneralInfo");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		// lastUpdate is boxed to a Long and sent as a number.
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		
		return request;
	}
	
	public static SoapRequest BuildGetApearenceSoapRequest(long lastUpdate)
	{
		SoapRequest request = getRequest("GetApearence");

		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		// system is sent as the fixed integer 2; GetModule, GetMainItems and
		// GetModulesByCustomerId send the same value.
		request._properties.add(new SoapProperty("system", 2));
				
		return request;
	}
	
	public static SoapRequest BuildGetProjectIdSoapRequest()
	{
		SoapRequest request = getRequest("GetProjectId");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		
		return request;
	}

	/**
	 * The customer guid and GCM id are passed through as given, without checks.
	 */
	public static SoapRequest BuildRegGCMIdSoapRequest(String customerId, String gcmId)
	{
		SoapRequest request = getRequest("RegGCMId");

		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		request._properties.add(new SoapProperty("gcmId", gcmId));

		return request;
	}
	
	public static SoapRequest BuildGetModulesSoapRequest(long lastUpdate)
	{
		SoapRequest request = getRequest("GetModule");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		request._properties.add(new SoapProperty("system", 2));
		
		return request;
	}
	
	public static SoapRequest BuildMainItemsSoapRequest(long lastUpdate)
	{
		SoapRequest request = getRequest("GetMainItems");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		request._properties.add(new SoapProperty("system", 2));

		return request;
	}
	
	public static SoapRequest BuildSalesSoapRequest(long lastUpdate)
	{
		SoapRequest request = getRequest("GetSales");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		
		return request;
	}
	
	public static SoapRequest BuildNewCustomerIdSoapRequest(String gcmId)
	{
		SoapRequest request = getRequest("GetNewCustomerId");
		
		// This call sends only the gcmId, with no app guid.
		request._properties.add(new SoapProperty("gcmId", gcmId));
		
		return request;
	}
	
	public static SoapRequest BuildRegCustomerIdSoapRequest(String customerId)
	{
		SoapRequest request = getRequest("RegCustomerId");
				
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));

		return request;
	}
	
	public static SoapRequest BuildMessagesSoapRequest(String customerId, long lastUpdate)
	{
		SoapRequest request = getRequest("GetMessages");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		
		return request;
	}
	
	public static SoapRequest BuildSendMessageSoapRequest(String customerId, String message)
	{
		SoapRequest request = getRequest("SendMessage");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		request._properties.add(new SoapProperty("message", message));
		
		return request;
	}
	
	public static SoapRequest BuildItemsSoapRequest(Integer categoryId, long lastUpdate)
	{
		SoapRequest request = getRequest("GetItems");

		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));

		// A null category is sent as 0, so the catagoryId parameter is always present.
		if (categoryId != null)
		{
			request._properties.add(new SoapProperty("catagoryId", categoryId));
		}
		else
		{
			request._properties.add(new SoapProperty("catagoryId", 0));
		}
		// Items and categories name the timestamp lastUpdateDate rather than lastUpdate, and
		// parameter names must match the service exactly.
		request._properties.add(new SoapProperty("lastUpdateDate", lastUpdate));
		
		return request;
	}
	
	public static SoapRequest BuildCategorySoapRequest(long lastUpdate)
	{
		SoapRequest request = getRequest("GetCatagories");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("lastUpdateDate", lastUpdate));
		
		return request;
	}
	
	public static SoapRequest BuildAddCustomerHistorySoapRequest(String customerId, long time, int[] items, int[] sales, int[] messages)
	{
		SoapRequest request = getRequest("AddCustomerHistory");
		
		// SessionDate is the first parameter here, ahead of the app and customer guids.
		request._properties.add(new SoapProperty("SessionDate", time));
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		
		// Each id array becomes its own nested element in the request namespace, and a null array
		// still produces an empty element.
		request._objects.add(getSoapArr(items, request._namespace, "itmIdArr"));
		request._objects.add(getSoapArr(sales, request._namespace, "SaleIdArr"));
		request._objects.add(getSoapArr(messages, request._namespace, "MessageIdArr"));
		
		return request;
	}
	
	public static SoapRequest BuildSendInfoSoapRequest(String customerId, String name, String telNum, String email)
	{
		SoapRequest request = getRequest("UpdateCustomerInfo");
	
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		request._properties.add(new SoapProperty("customerName", name));
		request._properties.add(new SoapProperty("customerPhone", telNum));
		request._properties.add(new SoapProperty("customerEmail", email));
		
		request._useSSL = true;
		
		return request;
	}

	/**
	 * ConnectionOk sends no parameters, only the base settings from getRequest.
	 */
	public static SoapRequest BuildConnectionOkSoapRequest()
	{
		return getRequest("ConnectionOk");
	}
	
	public static SoapRequest BuildUpdateAppVersionRequest(String customerId)
	{
		SoapRequest request = getRequest("UpdateAppVersion");

		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		// The version and the platform are both sent as text, so the platform goes as the string
		// "1", not a number.
		request._properties.add(new SoapProperty("appVersion", Integer.toString(AppUtils.getAppVersion())));
		request._properties.add(new SoapProperty("platform", Integer.toString(1)));

		return request;
	}
	
	public static SoapRequest BuildGetModulesByCustomerIdSoapRequest(String customerId, long lastUpdate)
	{
		SoapRequest request = getRequest("GetModulesByCustomerId");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		// This operation names the customer parameter customerId rather than customerGuidStr.
		request._properties.add(new SoapProperty("customerId", customerId));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		request._properties.add(new SoapProperty("system", 2));
		
		return request;
	}
	
	public static SoapRequest BuildGetCouponsRequest(String customerId, long lastUpdate)
	{
		SoapRequest request = getRequest("GetCupons");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));		
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		
		return request;
	}
	
	public static SoapRequest BuildUseCouponRequest(String customerId, int couponId)
	{
		SoapRequest request = getRequest("UseCupon");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));		
		request._properties.add(new SoapProperty("cuponId", couponId));
		
		return request;
	}
	
	public static SoapRequest BuildGetCustomerLevelPermissionSoapRequest(String customerId)
	{
		SoapRequest request = getRequest("GetCustomerLevelPermission");

		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));		

		return request;
	}
	
	public static SoapRequest BuildOpenCustomerOrderRequest(String customerId, Order order)
	{
		SoapRequest request = getRequest("OpenCustomerOrder");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		
		// The order is turned into a nested element in the request namespace by
		// Order.getAsSoapObject, and it follows the two properties.
		request._objects.add(Order.getAsSoapObject(order, request._namespace));
		
		return request;
	}
	
	public static SoapRequest BuildGetOrdersSoapRequest(String customerId, long lastUpdate)
	{
		SoapRequest request = getRequest("GetCustomerOrders");
		
		request._properties.add(new SoapProperty("mobileAppGuidStr", MOBILE_APP_GUID));		
		request._properties.add(new SoapProperty("customerGuidStr", customerId));
		request._properties.add(new SoapProperty("lastUpdate", lastUpdate));
		
		return request;
	}
	
	/**
	 * Builds an array element that holds one child named "int" per value, in the .NET
	 * serialization arrays namespace. For example, {3, 7} gives itmIdArr with two int children, 3
	 * and 7. An empty or null array gives an element with no children.
	 */
	private static SoapObject getSoapArr(int[] arr, String namespace, String objectName)
	{
		SoapObject so = new SoapObject(namespace, objectName);
		
		if(null != arr)
		{
			for (int i=0; i<arr.length; i++)
			{
				PropertyInfo pInfo = new PropertyInfo(); 
				
				pInfo.setName("int");
				pInfo.setValue(arr[i]);
				pInfo.setNamespace("http://schemas.microsoft.com/2003/10/Serialization/Arrays");
				
				so.addProperty(pInfo);
			}
		}
		
    	return so;
    }
	
	/**
	 * Wraps a name and value in a ksoap2 PropertyInfo without setting a namespace or type.
	 */
	public static PropertyInfo buildProperty(String name, Object value)
	{
		PropertyInfo pInfo = new PropertyInfo();
		
		pInfo.setName(name);
		pInfo.setValue(value);
		
		return pInfo;
	}
}
