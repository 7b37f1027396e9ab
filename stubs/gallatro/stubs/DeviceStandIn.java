/*
 * Stand-in for the Wi-Fi device's web pages at device.example (the device itself is not rebuilt):
 * GET /wclient.asp serves a site survey of the networks that it was given, and the forms posted
 * to /goform/... are decoded and kept, so that a test can read what the device was told.
 */
package gallatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn implements HttpHandler {
	private final String[][] networks;
	private final Map<String, Map<String, String>> forms=new ConcurrentHashMap<String, Map<String, String>>();

	/** @param networks each {SSID, channel, security as the device writes it, signal percent, BSSID} */
	public DeviceStandIn(String[]... networks) {
		this.networks=networks;
	}

	/** The fields of the last form posted to path, or null. */
	public Map<String, String> received(String path) {
		return forms.get(path);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path=exchange.getRequestURI().getPath();
		String page;
		if("GET".equals(exchange.getRequestMethod()) && path.equals("/wclient.asp")) {
			page=survey();
		} else if("POST".equals(exchange.getRequestMethod()) && path.startsWith("/goform/")) {
			String body=new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> fields=new HashMap<String, String>();
			for(String pair: body.split("&")) {
				int eq=pair.indexOf('=');
				if(eq>0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq+1), StandardCharsets.UTF_8));
			}
			forms.put(path, fields);
			page="<html><body>OK</body></html>";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes=page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try(OutputStream out=exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String survey() {
		StringBuilder page=new StringBuilder("<html><body><form><div id=\"site_survey\"><table>"
				+"<tr><th>SSID</th><th>Channel</th><th>Security</th><th>Mode</th><th>Signal</th><th>Select</th></tr>");
		for(String[] net: networks) {
			page.append("<tr><td>").append(net[0]).append("</td><td>").append(net[1])
				.append("</td><td>").append(net[2]).append("</td><td>11b/g/n</td><td>").append(net[3])
				.append("%</td><td><input type=\"radio\" name=\"select\"><input type=\"hidden\" name=\"ssid\" value=\"")
				.append(net[0]).append("\"><input type=\"hidden\" name=\"bssid\" value=\"").append(net[4])
				.append("\"></td></tr>");
		}
		return page.append("</table></div></form></body></html>").toString();
	}
}
