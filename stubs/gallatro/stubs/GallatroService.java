/*
 * Small working replacement of the gallatro SOAP service at
 * service.example/user/iphoneservice.asmx: it holds the accounts that it was started with and
 * which login owns which device Mac, and answers AddDevice from them. Any other operation gets
 * a SOAP fault.
 */
package gallatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GallatroService implements HttpHandler {
	private static final String ENVELOPE="<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";
	private final Map<String, String> accounts=new HashMap<String, String>();
	private final Map<String, String> owners=new ConcurrentHashMap<String, String>();

	/** @param loginsAndPasswords login, password, login, password, ... */
	public GallatroService(String... loginsAndPasswords) {
		for(int i=0; i+1<loginsAndPasswords.length; i+=2) accounts.put(loginsAndPasswords[i], loginsAndPasswords[i+1]);
	}

	/** The login that owns the device Mac, or null. */
	public String owner(String mac) {
		return owners.get(mac.toUpperCase(Locale.US));
	}

	/**
	 * Registers the device Mac for the login: 0 registered now, 3 the login owns it already,
	 * -1 unknown login or wrong password, -2 not a Mac (six hex pairs joined by dashes), -4 another login owns it.
	 */
	public int addDevice(String login, String password, String mac) {
		if(login==null || password==null || !password.equals(accounts.get(login))) return -1;
		if(mac==null || !mac.matches("[0-9A-Fa-f]{2}(-[0-9A-Fa-f]{2}){5}")) return -2;
		String owner=owners.putIfAbsent(mac.toUpperCase(Locale.US), login);
		return owner==null ? 0 : owner.equals(login) ? 3 : -4;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status=200;
		String body;
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element envelope=dbf.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element op=firstElement(firstElement(envelope));
			Map<String, String> args=new HashMap<String, String>();
			for(Node n=op.getFirstChild(); n!=null; n=n.getNextSibling()) {
				if(n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
			}
			if(!"AddDevice".equals(op.getLocalName())) throw new IllegalArgumentException("Unknown operation "+op.getLocalName());
			int code=addDevice(args.get("Login"), args.get("Password"), args.get("Mac"));
			// The client reads result minus error
			body="<AddDeviceResponse xmlns=\"http://tempuri.org/\"><AddDeviceResult><error>"+Math.max(0, -code)
					+"</error><result>"+Math.max(0, code)+"</result></AddDeviceResult></AddDeviceResponse>";
		} catch(Exception e) {
			status=500;
			body="<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")+"</faultstring></soap:Fault>";
		}
		byte[] bytes=String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out=exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Element firstElement(Element parent) {
		for(Node n=parent.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if(n instanceof Element) return (Element) n;
		}
		throw new IllegalArgumentException("No element in "+parent.getLocalName());
	}
}
