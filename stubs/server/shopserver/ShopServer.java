/*
 * A working replacement, for the tests and the start, of the shop's server, which can't be had here:
 * the SOAP 1.1 service the app calls at https://soap-backend.example:443/Service1.svc (namespace
 * http://soap-api.example/appservice, .NET style) and the image server at
 * https://soap-backend.example:443/<id><suffix>. Plain JDK. Every reply is computed from the
 * request, the state kept in memory (customers, their messages, used coupons, orders and visits)
 * and a shop data file. Settings (system properties): shop.file (the shop data, XML),
 * shop.port (443), shop.keystore and shop.keystore.password (the server's PKCS12 key, made at
 * build time), shop.image.suffix and shop.thumbnail.suffix (as the app's strings image_suffix and
 * thumbnail_suffix).
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the shop's SOAP calls and images over HTTPS from one in-memory instance that start()
 * creates once and later calls reuse, so customers and their state outlive stop() and a new
 * start(). handle sends POSTs to soap, which parses the envelope, takes the first Body child as
 * the method and wraps answer's output in MethodResponse and MethodResult elements, or in a client
 * fault with status 500; other requests go to image, which maps /<id><suffix> to a file the shop
 * data names. Apart from GetNewCustomerId and ConnectionOk, a call must carry the shop's Guid, and
 * customer calls run under that Customer's lock. write skips elements marked xsi:nil.
 */
public final class ShopServer
{
	static final String NS = "http://soap-api.example/appservice";
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static ShopServer running;

	/** What the server knows of one customer; tests read it to see what the app sent. */
	public static final class Customer
	{
		public String gcmId, appVersion, name, phone, email;
		public final Set<Integer> usedCoupons = new HashSet<Integer>();
		public final List<Message> messages = new ArrayList<Message>();
		/** The orders as the app sent them, each with a Status the server gave it. */
		public final List<Element> orders = new ArrayList<Element>();
		public final List<Integer> viewedItems = new ArrayList<Integer>();
		public final List<Integer> viewedSales = new ArrayList<Integer>();
	}

	public static final class Message
	{
		public final String content;
		public final long date;
		public final boolean fromOwner;

		/** A message of the customer, or with fromOwner one from the shop, as its staff write them. */
		public Message(String content, long date, boolean fromOwner)
		{
			this.content = content;
			this.date = date;
			this.fromOwner = fromOwner;
		}
	}

	public final Element shop;
	public final Map<String, Customer> customers = Collections.synchronizedMap(new LinkedHashMap<String, Customer>());
	private final File dir;
	private final long loadTime = System.currentTimeMillis();
	private HttpsServer server;

	/**
	 * Starts the server on the shop file that the setting shop.file names, or has the running one
	 * listen again after stop(), with its state.
	 */
	public static synchronized ShopServer start() throws Exception
	{
		if (running == null)
			running = new ShopServer(new File(System.getProperty("shop.file", "stubs/server/shop/shop.xml")));
		if (running.server == null)
			running.listen();
		return running;
	}

	/** Stops listening, as a server that is down; start() brings it back. */
	public synchronized void stop()
	{
		server.stop(0);
		server = null;
	}

	private ShopServer(File shopFile) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		shop = factory.newDocumentBuilder().parse(shopFile).getDocumentElement();
		dir = shopFile.getAbsoluteFile().getParentFile();
	}

	private void listen() throws Exception
	{
		char[] password = System.getProperty("shop.keystore.password", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("shop.keystore", "target/server.p12"));
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		int port = Integer.parseInt(System.getProperty("shop.port", "443"));
		// It listens where the app finds it: soap-backend.example, which the hosts file resolves.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("soap-backend.example"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			if (exchange.getRequestMethod().equals("POST"))
				soap(exchange);
			else
				image(exchange);
		}
		catch (Exception e)
		{
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- images: GET /<id><suffix>

	private void image(HttpExchange exchange) throws IOException
	{
		String imageSuffix = System.getProperty("shop.image.suffix", ".png");
		String thumbSuffix = System.getProperty("shop.thumbnail.suffix", "_thumb.png");
		Matcher m = Pattern.compile("/(\\d+)(.*)").matcher(exchange.getRequestURI().getPath());
		String file = null;
		if (m.matches() && (m.group(2).equals(imageSuffix) || m.group(2).equals(thumbSuffix)))
		{
			String attribute = m.group(2).equals(thumbSuffix) ? "Thumb" : "File";
			for (Element image : children(first(shop, "Images"), "Image"))
			{
				if (image.getAttribute("Id").equals(m.group(1)))
					file = image.getAttribute(attribute);
			}
		}
		if (file == null || file.isEmpty())
			send(exchange, 404, "text/plain", new byte[0]);
		else
			send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, file).toPath()));
	}

	// ---- SOAP

	private void soap(HttpExchange exchange) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
		Element call = children(first(envelope, "Body"), null).get(0);
		String method = call.getLocalName();
		StringBuilder result = new StringBuilder();
		int status = 200;
		try
		{
			answer(method, call, result);
			result.insert(0, "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>");
			result.append("</" + method + "Result></" + method + "Response>");
		}
		catch (SoapFault fault)
		{
			status = 500;
			result.setLength(0);
			result.append("<s:Fault><faultcode>s:Client</faultcode><faultstring>");
			result.append(escape(fault.getMessage())).append("</faultstring></s:Fault>");
		}
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>"
				+ result + "</s:Body></s:Envelope>";
		send(exchange, status, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static final class SoapFault extends Exception
	{
		SoapFault(String message)
		{
			super(message);
		}
	}

	/** Writes the content of the method's result element. */
	private void answer(String method, Element call, StringBuilder out) throws SoapFault
	{
		if (!method.equals("GetNewCustomerId") && !method.equals("ConnectionOk")
				&& !shop.getAttribute("Guid").equals(param(call, "mobileAppGuidStr")))
			throw new SoapFault("Unknown mobile app");

		switch (method)
		{
		case "ConnectionOk":
			out.append(true);
			return;
		case "GetProjectId":
			out.append(escape(shop.getAttribute("ProjectId")));
			return;
		case "GetNewCustomerId":
			String id = UUID.randomUUID().toString();
			Customer customer = new Customer();
			customer.gcmId = param(call, "gcmId");
			customer.messages.add(new Message(shop.getAttribute("WelcomeMessage"), System.currentTimeMillis(), true));
			customers.put(id, customer);
			out.append(id);
			return;
		case "RegCustomerId":
			out.append(customers.containsKey(param(call, "customerGuidStr")));
			return;
		case "GetGeneralInfo":
		case "GetApearence":
			writeChildren(out, first(shop, method.substring(3)));
			return;
		case "GetMainItems":
			writeChildren(out, first(shop, "MainItems"));
			return;
		case "GetCatagories":
			writeCategories(out);
			return;
		case "GetItems":
			writeItems(out, Integer.parseInt(param(call, "catagoryId")), Long.parseLong(param(call, "lastUpdateDate")));
			return;
		case "GetSales":
			writeChildren(out, first(shop, "Sales"));
			return;
		default:
			break;
		}

		Customer customer = customers.get(param(call, method.equals("GetModulesByCustomerId") ? "customerId" : "customerGuidStr"));
		if (customer == null)
		{
			if (method.equals("RegGCMId") || method.equals("UpdateAppVersion") || method.equals("UpdateCustomerInfo")
					|| method.equals("UseCupon") || method.equals("SendMessage"))
			{
				out.append(false);
				return;
			}
			throw new SoapFault("Unknown customer");
		}
		synchronized (customer)
		{
			customerAnswer(method, call, customer, out);
		}
	}

	private void customerAnswer(String method, Element call, Customer customer, StringBuilder out) throws SoapFault
	{
		switch (method)
		{
		case "RegGCMId":
			customer.gcmId = param(call, "gcmId");
			out.append(true);
			break;
		case "UpdateAppVersion":
			customer.appVersion = param(call, "appVersion");
			out.append(true);
			break;
		case "UpdateCustomerInfo":
			customer.name = param(call, "customerName");
			customer.phone = param(call, "customerPhone");
			customer.email = param(call, "customerEmail");
			out.append(true);
			break;
		case "GetCustomerLevelPermission":
			writeChildren(out, first(shop, "Permissions"));
			break;
		case "GetModulesByCustomerId":
			writeChildren(out, first(shop, "Modules"));
			break;
		case "GetCupons":
			for (Element coupon : children(first(shop, "Coupons"), "Coupon"))
			{
				if (!customer.usedCoupons.contains(Integer.parseInt(text(coupon, "Id"))))
					write(out, coupon);
			}
			break;
		case "UseCupon":
			int couponId = Integer.parseInt(param(call, "cuponId"));
			boolean known = false;
			for (Element coupon : children(first(shop, "Coupons"), "Coupon"))
				known |= text(coupon, "Id").equals(Integer.toString(couponId));
			out.append(known && customer.usedCoupons.add(couponId));
			break;
		case "GetMessages":
			long lastUpdate = Long.parseLong(param(call, "lastUpdate"));
			for (Message message : customer.messages)
			{
				if (message.date > lastUpdate)
					out.append("<Message><Content>").append(escape(message.content)).append("</Content><Date>")
							.append(message.date).append("</Date><FromOwner>").append(message.fromOwner)
							.append("</FromOwner></Message>");
			}
			break;
		case "SendMessage":
			String content = param(call, "message");
			if (content != null)
				customer.messages.add(new Message(content, System.currentTimeMillis(), false));
			out.append(content != null);
			break;
		case "OpenCustomerOrder":
			Element order = first(call, "order");
			Element status = first(order, "Status");
			status.removeAttributeNS(XSI, "nil");
			status.setTextContent(shop.getAttribute("OrderStatus"));
			customer.orders.add(order);
			out.append(true);
			break;
		case "GetCustomerOrders":
			for (Element sent : customer.orders)
			{
				out.append("<Order>");
				writeChildren(out, sent);
				if (customer.email != null)
					out.append("<Email>").append(escape(customer.email)).append("</Email>");
				out.append("</Order>");
			}
			break;
		case "AddCustomerHistory":
			for (Element item : children(first(call, "itmIdArr"), "int"))
				customer.viewedItems.add(Integer.parseInt(item.getTextContent()));
			for (Element sale : children(first(call, "SaleIdArr"), "int"))
				customer.viewedSales.add(Integer.parseInt(sale.getTextContent()));
			out.append(true);
			break;
		default:
			throw new SoapFault("Unknown method " + method);
		}
	}

	/** Each category with its children, the categories whose Parent is its Id. */
	private void writeCategories(StringBuilder out)
	{
		List<Element> categories = children(first(shop, "Categories"), "Category");
		for (Element category : categories)
		{
			out.append("<Category>");
			writeChildren(out, category);
			out.append("<Children>");
			for (Element child : categories)
			{
				if (text(child, "Parent").equals(text(category, "Id")))
					out.append("<Category><Id>").append(text(child, "Id")).append("</Id></Category>");
			}
			out.append("</Children></Category>");
		}
	}

	/** The items of a category (0 for all) that changed after lastUpdate (they change on load). */
	private void writeItems(StringBuilder out, int categoryId, long lastUpdate)
	{
		if (lastUpdate >= loadTime)
			return;
		for (Element item : children(first(shop, "Items"), "Item"))
		{
			if (categoryId == 0 || text(item, "CategoryId").equals(Integer.toString(categoryId)))
				write(out, item);
		}
	}

	// ---- XML helpers

	/** The text of a parameter, or null when it is missing or xsi:nil. */
	private static String param(Element call, String name)
	{
		Element e = first(call, name);
		return e == null || "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent();
	}

	private static String text(Element parent, String name)
	{
		Element e = first(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	private static Element first(Element parent, String name)
	{
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The child elements of that local name, or all of them for null. */
	private static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				list.add((Element) n);
		}
		return list;
	}

	private static void write(StringBuilder out, Element e)
	{
		String name = e.getLocalName();
		if ("true".equals(e.getAttributeNS(XSI, "nil")))
			return;
		out.append('<').append(name).append('>');
		writeChildren(out, e);
		out.append("</").append(name).append('>');
	}

	private static void writeChildren(StringBuilder out, Element e)
	{
		List<Element> elements = children(e, null);
		if (elements.isEmpty())
			out.append(escape(e.getTextContent().trim()));
		for (Element child : elements)
			write(out, child);
	}

	private static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
