/*
 * Stand-in for the two servers that NOIPService asks, which can't be reached here: the check-IP
 * server (GET / answers the caller's own address) and NO-IP's update API (GET /nic/update with
 * Basic auth). One HTTP server on loopback that knows the accounts it is started with.
 *
 * java stubs/NoIpServer.java PORT USER:PASSWORD:HOST[,HOST...] ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NoIpServer {

	/** The address held for each host, as the last good update left it. */
	public final Map<String, String> addresses = new ConcurrentHashMap<>();
	/** user to {user, password, hosts} */
	private final Map<String, String[]> accounts = new HashMap<>();
	public final HttpServer server;

	public NoIpServer(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			String[] fields = account.split(":", 3);
			this.accounts.put(fields[0], fields);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> reply(exchange,
				exchange.getRemoteAddress().getAddress().getHostAddress()));
		server.createContext("/nic/update", this::update);
		server.start();
	}

	private void update(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] field = pair.split("=", 2);
			query.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		String host = query.get("hostname");
		String ip = query.get("myip");
		String[] account = account(exchange.getRequestHeaders().getFirst("Authorization"));
		if (account == null) {
			reply(exchange, "badauth");
		} else if (!Arrays.asList(account[2].split(",")).contains(host)) {
			reply(exchange, "nohost");
		} else if (ip.equals(addresses.put(host, ip))) {
			reply(exchange, "nochg " + ip);
		} else {
			reply(exchange, "good " + ip);
		}
	}

	/* The account whose user and password the Basic header holds, or null. */
	private String[] account(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
				StandardCharsets.UTF_8).split(":", 2);
		String[] account = accounts.get(credentials[0]);
		return account != null && credentials.length == 2 && account[1].equals(credentials[1])
				? account : null;
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		NoIpServer stub = new NoIpServer(Integer.parseInt(args[0]),
				Arrays.copyOfRange(args, 1, args.length));
		System.out.println("NO-IP stand-in listening on http://127.0.0.1:"
				+ stub.server.getAddress().getPort() + "/");
	}
}
