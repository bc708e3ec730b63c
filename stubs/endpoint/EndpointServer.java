// Stand-in for plugin.adcolony's credentials and beacon endpoint (a server that can't be had
// here): an HTTP server on 127.0.0.1 that answers POST /credentials with the account stored under
// the request's apiKey in a data folder (<apiKey>.json), or {"status":"fail"}, and prints each
// POST /beacon and answers OK.
package endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointServer {
	public final List<String> beacons = Collections.synchronizedList(new ArrayList<String>());
	private final File accounts;
	private final HttpServer server;

	public EndpointServer(File accounts) throws IOException {
		this.accounts = accounts;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/credentials", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String apiKey = read(exchange).optString("apiKey");
				File account = new File(EndpointServer.this.accounts, apiKey + ".json");
				if (apiKey.matches("[\\w-]+") && account.isFile()) {
					answer(exchange, 200, new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8));
				} else {
					answer(exchange, 200, "{\"status\":\"fail\"}");
				}
			}
		});
		server.createContext("/beacon", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject request = read(exchange);
				String beacon = request.optString("eventType") + " " + request.optString("placementId") + " "
						+ request.optString("plugin") + " " + request.optString("pluginVersion");
				System.out.println("beacon: " + beacon);
				beacons.add(beacon);
				answer(exchange, 200, "OK");
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static JSONObject read(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			answer(exchange, 400, e.getMessage());
			throw new IOException(e);
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
