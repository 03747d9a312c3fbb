/*
 * Stand-in for the TQ server, which can't be had here: it prints every request that the SDK sends
 * and answers 200, and answers campaigns/o get_content with the content of CAMPAIGN_DIR/<pid>.json,
 * or 404 with an empty body for a pid that it has no file for. JDK only:
 *
 *     java stubs/server/TQServer.java PORT CAMPAIGN_DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class TQServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path campaigns = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, campaigns));
		server.start();
		System.out.println("TQ server stand-in on http://127.0.0.1:" + port);
	}

	private static void answer(HttpExchange exchange, Path campaigns) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		System.out.println(path + " " + params);

		int status = 200;
		byte[] body = new byte[0];
		if (path.equals("/campaigns/o") && "get_content".equals(params.get("method"))) {
			Path file = campaigns.resolve(params.get("pid") + ".json");
			if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
