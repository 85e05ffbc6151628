// Stand-in for the weather service (api.openweathermap.org, /data/2.5/weather) and the elevation service
// (maps.googleapis.com, /maps/api/elevation/json) that WeatherFetchTask reads: a local HTTP server on the
// loopback address, reached as the JVM's HTTP proxy (start() sets http.proxyHost/http.proxyPort, stop()
// restores them), so the app's own URLs reach it unchanged. It answers from the observation and the
// elevation it is given, for the latitude and longitude of the request, and fails with HTTP 500 when told to.
package com.briletor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
	private HttpServer server;
	private String oldProxyHost;
	private String oldProxyPort;
	private volatile Double kelvin;
	private volatile double humidity;
	private volatile double seaLevelPressure;
	private volatile Double elevation;
	private volatile boolean failing;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** The weather at any place asked for (until it is set, the service finds none: HTTP 404): temperature in kelvin, humidity in %, pressure at sea level in hPa. */
	public void setObservation(double kelvin, double humidity, double seaLevelPressure) {
		this.humidity = humidity;
		this.seaLevelPressure = seaLevelPressure;
		this.kelvin = kelvin;
	}

	/** The ground elevation in metres at any place asked for; without it the service finds no result. */
	public void setElevation(double metres) {
		elevation = metres;
	}

	/** While failing, both services answer HTTP 500. */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** The URLs asked for so far, oldest first. */
	public List<String> getRequests() {
		return requests;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		oldProxyHost = System.getProperty("http.proxyHost");
		oldProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		restore("http.proxyHost", oldProxyHost);
		restore("http.proxyPort", oldProxyPort);
		server.stop(0);
	}

	private static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String url = exchange.getRequestURI().toString();
		requests.add(url);
		int status = 500;
		String body = "{\"message\":\"internal error\"}";
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			if (failing) {
				// Status and body stay those of the failure.
			} else if (path.equals("/data/2.5/weather") && kelvin != null && query.containsKey("lat") && query.containsKey("lon")) {
				status = 200;
				body = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
			} else if (path.equals("/maps/api/elevation/json") && query.containsKey("locations")) {
				String[] location = query.get("locations").split(",");
				status = 200;
				body = elevation(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
			} else {
				status = 404;
				body = "{\"message\":\"not found\"}";
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = "{\"message\":\"bad request\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int equal = pair.indexOf('=');
			if (equal > 0) query.put(pair.substring(0, equal), java.net.URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private String weather(double lat, double lon) throws JSONException {
		JSONObject main = new JSONObject().put("temp", kelvin.doubleValue()).put("humidity", humidity).put("pressure", seaLevelPressure);
		return new JSONObject().put("coord", new JSONObject().put("lat", lat).put("lon", lon)).put("main", main).put("cod", 200).toString();
	}

	private String elevation(double lat, double lng) throws JSONException {
		JSONArray results = new JSONArray();
		if (elevation != null) {
			results.put(new JSONObject().put("elevation", elevation.doubleValue())
					.put("location", new JSONObject().put("lat", lat).put("lng", lng)));
		}
		return new JSONObject().put("results", results).put("status", elevation != null ? "OK" : "ZERO_RESULTS").toString();
	}
}
