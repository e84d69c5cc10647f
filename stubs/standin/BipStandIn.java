// Stand-in for the servers that JsonClient talks to and that can't be had here: the BIP interface
// (/intf/newsfeed.jsp, /intf/sysnotice.jsp), the httpsqs message queue (/queue) and the user-settings
// service (/setting, answered from stubs/settings.json). It listens on 127.0.0.1 and prints what reaches it.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.util.StreamUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BipStandIn {

	static final ObjectMapper mapper = new ObjectMapper();
	/** Items kept by kind (newsfeed, sysnotice); messages kept in the queue. */
	static final Map<String, List<Map<String, String>>> items = new HashMap<String, List<Map<String, String>>>();
	static final List<String> queue = new ArrayList<String>();
	static Map<String, Object> settings;

	public static void main(String[] args) throws IOException {
		settings = mapper.readValue(new File("stubs/settings.json"), Map.class);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", BipStandIn::handle);
		server.start();
		System.out.println("stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		Map<String, String> form = decode(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.ISO_8859_1));
		if (path.equals("/intf/newsfeed.jsp") || path.equals("/intf/sysnotice.jsp")) {
			String kind = path.substring("/intf/".length(), path.length() - ".jsp".length());
			List<String> fields = new ArrayList<String>(Arrays.asList("act", "accountId", "typeId", "content"));
			if (kind.equals("sysnotice")) {
				fields.add("senderId");
			}
			for (String field : fields) {
				if (!query.containsKey(field)) {
					send(exchange, 200, "{\"code\":-1,\"message\":\"missing " + field + "\"}");
					return;
				}
			}
			if (!query.get("act").equals("create")) {
				send(exchange, 200, "{\"code\":-1,\"message\":\"unknown act\"}");
				return;
			}
			List<Map<String, String>> kept = items.computeIfAbsent(kind, k -> new ArrayList<Map<String, String>>());
			kept.add(query);
			System.out.println(kind + " " + kept.size() + ": " + query);
			send(exchange, 200, "{\"code\":0,\"message\":\"created\",\"result\":\"" + kept.size() + "\"}");
		} else if (path.equals("/queue")) {
			String data = form.get("data");
			if (data == null) {
				send(exchange, 400, "no data");
				return;
			}
			queue.add(data);
			System.out.println("queue " + queue.size() + ": " + data);
			// The stub answers a put with the new queue length and never checks the query's opt or
			// name parameters, whereas httpsqs needs both and answers a successful put with
			// HTTPSQS_PUT_OK.
			send(exchange, 200, String.valueOf(queue.size()));
		} else if (path.equals("/setting")) {
			Object entries = settings.get(form.get("accountId"));
			System.out.println("setting " + form);
			send(exchange, 200, entries == null ? "{}" : mapper.writeValueAsString(Collections.singletonMap("result", entries)));
		} else {
			send(exchange, 404, "not found");
		}
	}

	/** Decodes a query or form body whose values are GBK-encoded, as JsonClient sends them. */
	public static Map<String, String> decode(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2) {
				map.put(URLDecoder.decode(nv[0], "GBK"), URLDecoder.decode(nv[1], "GBK"));
			}
		}
		return map;
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
