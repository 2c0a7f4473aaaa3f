/*
 * Replacement for ksoap2-android's HttpTransportSE (not served by any registry here), written from
 * the app's callers: POSTs the envelope to the URL with the SOAPAction header and the timeout
 * given, and parses the reply (a fault comes with status 500) into the envelope.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
	public boolean debug;
	public String requestDump;
	public String responseDump;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout)
	{
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException
	{
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(request, "UTF-8");
		envelope.write(serializer);
		serializer.flush();
		byte[] body = request.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		// A null soapAction is not replaced, whereas ksoap2 sends "" in its place.
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream os = connection.getOutputStream();
		os.write(body);
		os.close();

		int status = connection.getResponseCode();
		InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (is == null)
			throw new IOException("HTTP " + status);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;)
			reply.write(buffer, 0, n);
		is.close();
		connection.disconnect();
		if (debug)
		{
			requestDump = new String(body, "UTF-8");
			responseDump = new String(reply.toByteArray(), "UTF-8");
		}

		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new ByteArrayInputStream(reply.toByteArray()), null);
		envelope.parse(parser);
	}
}
