/*
 * Runs one in-process HTTP server shared by all tests. It is created lazily on a free port and
 * reused for the rest of the JVM. Each request is parsed into a flat map of its decoded query
 * parameters plus its path, then appended to a thread-safe list; requests() filters that list and
 * await() polls it. start() clears the list and the content map, so a test that calls it first
 * sees only what arrives afterwards.
 */
package nornedex.android.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' HTTP server on 127.0.0.1: it keeps the decoded parameters of every request that it
 * gets, with the path under "path", and answers get_content with the body set for that pid.
 */
public class LocalServer {
	/**
	 * Keyed by pid. A test puts the reply body here before the SDK asks for that pid's content.
	 */
	public static final Map<String, String> sContent = new ConcurrentHashMap<String, String>();
	/**
	 * The server thread appends while test threads iterate. Copy-on-write lets requests() loop
	 * over a snapshot without locking.
	 */
	private static final List<Map<String, String>> sRequests = new CopyOnWriteArrayList<Map<String, String>>();
	private static HttpServer sServer;

	/** Forgets what came before and returns the host to init the SDK with. */
	public static synchronized String start() throws IOException {
		if (sServer == null) {
			// Port 0 lets the OS choose a free port; the port actually bound is read back when the
			// host string is built.
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Every path goes to the same handler; the path is kept as a parameter so tests can
			// assert it.
			sServer.createContext("/", LocalServer::handle);
			sServer.start();
		}
		sRequests.clear();
		sContent.clear();
		return "http://127.0.0.1:" + sServer.getAddress().getPort();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getRawQuery();
		// A request without a query records only "path". split("=", 2) keeps any '=' inside a
		// value, a key without '=' maps to "", and a repeated key keeps its last value. Keys are
		// stored undecoded.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		sRequests.add(params);
		// Only get_content requests get a body, and only for a pid that was put in sContent; every
		// other request gets an empty reply.
		String body = "get_content".equals(params.get("method")) ? sContent.getOrDefault(params.get("pid"), "") : "";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer that no body follows, while a positive length sends
		// exactly that many bytes.
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The requests of that method, or all with null, that arrived since start(), in their order. */
	public static List<Map<String, String>> requests(String method) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> request : sRequests) {
			if (method == null || method.equals(request.get("method"))) found.add(request);
		}
		return found;
	}

	/** Waits up to 40 s, longer than a timer tick, for count requests of that method. */
	public static List<Map<String, String>> await(String method, int count) throws InterruptedException {
		// 400 tries of 100 ms add up to the 40 s. It then returns whatever has arrived, which may
		// be fewer than count, so callers rely on get(0) or a size assertion to fail.
		for (int i = 0; i < 400 && requests(method).size() < count; i++) Thread.sleep(100);
		return requests(method);
	}
}
