package com.cylalix.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the device configuration server ADIPlugin and BluetoothParamUtil talk to (plain
 * GETs under /DeviceConfigsServer/). It listens on 127.0.0.1 only, answers from the data it holds
 * (audio parameters per phone model, the Bluetooth address table, Bluetooth connection parameters
 * per MAC) and keeps every report it gets. What it does not hold gets a 404.
 */
public class ConfigServer {

	/** Audio parameter fragments (sibling {@code <mobile>} elements) per phone model. */
	public final Map<String, String> audioParams = new HashMap<String, String>();
	/** Bluetooth connection parameter (hex text, high nibble channel, low nibble way) per MAC. */
	public final Map<String, String> btParams = new HashMap<String, String>();
	/** The Bluetooth address table, in the btdevice.xml layout. */
	public volatile String btAddressTable;
	/** Every report taken: the endpoint's name under "endpoint", then the query parameters. */
	public final List<Map<String, String>> reports = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());

	private final HttpServer server;

	public ConfigServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/DeviceConfigsServer/", this::serve);
		server.start();
	}

	public String ip() {
		return server.getAddress().getAddress().getHostAddress();
	}

	public String port() {
		return String.valueOf(server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String body = null;
		if ("queryParam".equals(endpoint)) {
			body = audioParams.get(query.get("model"));
		} else if ("queryBtParam".equals(endpoint)) {
			body = btParams.get(query.get("mac"));
		} else if ("queryBtAddress".equals(endpoint)) {
			body = btAddressTable;
		} else if (endpoint.startsWith("upload")) {
			query.put("endpoint", endpoint);
			reports.add(query);
			body = "ok";
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery == null) {
			return map;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** The reports taken at one endpoint. */
	public List<Map<String, String>> reports(String endpoint) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (reports) {
			for (Map<String, String> r : reports) {
				if (endpoint.equals(r.get("endpoint"))) {
					list.add(r);
				}
			}
		}
		return list;
	}
}
