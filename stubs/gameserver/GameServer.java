/*
 * Stand-in for the game's server behind PlatformInterface.DOMAIN_HOST, on loopback and in memory:
 * it makes orders, checks and refreshes the access token, takes the paid notice that a channel's
 * server sends to the pay callback address, and lists the paid orders not yet listed.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {

	private final HttpServer server;
	// The last access token handed out; the login hands out the first.
	private String token;
	private int tokens;
	private int orders;
	private final Map<String, JSONObject> unpaid = new HashMap<>();
	private final Map<String, JSONObject> paid = new LinkedHashMap<>();

	public GameServer(String loginToken) throws IOException {
		token = loginToken;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/config/", this::handle);
		server.start();
	}

	/** What PlatformInterface.DOMAIN_HOST is set to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/config/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath().substring("/config/".length()), form);
		} catch (JSONException e) {
			reply = null;
		}
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> form) throws JSONException {
		switch (path) {
		case "order":
			if (!token.equals(form.get("access_token"))) {
				return new JSONObject().put("error_code", "token_expired").toString();
			}
			if (form.get("item_id").isEmpty()) {
				return new JSONObject().put("error_code", "").put("error", "no item id").toString();
			}
			String orderId = "ord-" + ++orders;
			unpaid.put(orderId, new JSONObject().put("f_orderid", orderId).put("item_id", form.get("item_id"))
					.put("money", form.get("money")));
			return new JSONObject().put("error_code", "").put("f_orderid", orderId).toString();
		case "refresh":
			if (form.get("uid").isEmpty()) {
				return "{}";
			}
			token = form.get("uid") + "-" + ++tokens;
			return new JSONObject().put("access_token", token).toString();
		case "paycallback":
			JSONObject order = unpaid.remove(form.get("order_id"));
			if (order == null) {
				return "fail";
			}
			paid.put(form.get("order_id"), order);
			return "success";
		case "unfinished":
			JSONArray list = new JSONArray();
			for (Iterator<String> ids = paid.keySet().iterator(); ids.hasNext();) {
				String id = ids.next();
				if ("all".equals(form.get("bill")) || id.equals(form.get("bill"))) {
					list.put(paid.get(id));
					ids.remove();
				}
			}
			return list.toString();
		default:
			return null;
		}
	}
}
