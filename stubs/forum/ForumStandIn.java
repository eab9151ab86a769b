/*
 * Stand-in for the forum site that the app checks in at: not the site, only the three requests
 * the app's check-in tasks make (the login page, the login post, the day's check-in report),
 * written from what those tasks send and read. Pages are GBK, as the app expects.
 * Tests start it on port 80 of this machine (stubs/hosts points the site's host name here).
 * Alone: java stubs/forum/ForumStandIn.java [port] user:password ...   (port 80 by default)
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ForumStandIn {
	static final Charset GBK = Charset.forName("GBK");
	static final int DAILY_COINS = 10;
	// "枚爱卡币" (the site's coin name), escaped so that any source encoding reads it
	static final String COINS = "\u679a\u7231\u5361\u5e01";

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> coins = new ConcurrentHashMap<String, Integer>();
	private final Map<String, LocalDate> checkedIn = new ConcurrentHashMap<String, LocalDate>();
	/** session id to the token of its login form, and to the user logged in with it */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	public ForumStandIn(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			String[] parts = account.split(":", 2);
			passwords.put(parts[0], parts[1]);
			coins.put(parts[0], 0);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/logging.php", this::login);
		server.createContext("/daka.php", this::report);
		server.start();
	}

	public int coins(String user) {
		return coins.get(user);
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			String session = session(exchange);
			String user = form.get("username");
			boolean loggedIn = form.get("formhash") != null && form.get("formhash").equals(tokens.get(session))
					&& user != null && passwords.containsKey(user) && passwords.get(user).equals(form.get("password"));
			if (loggedIn) {
				users.put(session, user);
			}
			send(exchange, loggedIn ? "<p>Welcome, " + user + "</p>" : "<p>Wrong user name or password</p>");
			return;
		}
		String session = new BigInteger(64, random).toString(16);
		String token = new BigInteger(32, random).toString(16);
		tokens.put(session, token);
		exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; path=/");
		send(exchange, "<div class=\"p-form\"><form method=\"post\" action=\"logging.php?action=login\">"
				+ "<input type=\"hidden\" name=\"formhash\" value=\"" + token + "\" />"
				+ "<input type=\"hidden\" name=\"cookietime\" value=\"2592000\" />"
				+ "<input type=\"text\" name=\"username\" value=\"\" />"
				+ "<input type=\"password\" name=\"password\" value=\"\" />"
				+ "<button type=\"submit\" class=\"btn\">Log in</button></form></div>");
	}

	private void report(HttpExchange exchange) throws IOException {
		String user = users.get(session(exchange));
		if (user == null) {
			send(exchange, "<p>Please log in</p>");
			return;
		}
		LocalDate today = LocalDate.now();
		if (!today.equals(checkedIn.put(user, today))) {
			coins.merge(user, DAILY_COINS, Integer::sum);
		}
		send(exchange, "<p>" + user + " has checked in today: <b>" + coins.get(user) + "</b> " + COINS + "</p>");
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], GBK), URLDecoder.decode(parts[1], GBK));
			}
		}
		return form;
	}

	private static String session(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";\\s*")) {
				if (cookie.startsWith("sid=")) {
					return cookie.substring(4);
				}
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(GBK);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=GBK");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		boolean portGiven = args.length > 0 && args[0].matches("\\d+");
		int port = portGiven ? Integer.parseInt(args[0]) : 80;
		new ForumStandIn(port, portGiven ? Arrays.copyOfRange(args, 1, args.length) : args);
		System.out.println("Forum stand-in on port " + port);
	}
}
