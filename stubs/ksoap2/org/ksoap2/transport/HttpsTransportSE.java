/*
 * Replacement for ksoap2-android's HttpsTransportSE (not served by any registry here), written from
 * the app's callers: the same SOAP call as HttpTransportSE, over HTTPS to host and port, with the
 * file (the path, from its leading slash) appended as given.
 */
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE
{
	public HttpsTransportSE(String host, int port, String file, int timeout)
	{
		super("https://" + host + ":" + port + file, timeout);
	}
}
