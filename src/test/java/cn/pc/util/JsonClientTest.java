/*
 * Checks JsonClient against an in-process HTTP server that records every request and answers each
 * path with a status and body the test sets first. The server runs once for the class. Each test
 * gets a fresh Spring context and empty request and answer lists. Helpers read back the latest
 * request: decode reads GBK-encoded query or form text, and queued() unpacks the JSON message
 * posted as the single form field data.
 */
package cn.pc.util;

import static org.junit.Assert.*;
import static standin.BipStandIn.decode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StreamUtils;

import cn.pc.sns.cache.CacheParser3;
import cn.pconline.r.client.RClient;
import cn.pconline.r.client.SimpleHttpTemplate;

import com.sun.net.httpserver.HttpServer;

public class JsonClientTest {

	/**
	 * Expected JSON text of contents, compared as a string, so spacing and key order count.
	 */
	static final String CONTENT = "{\"title\":\"标题\"}";
	/** What the test server received (method, path, raw query, body) and answers on a path (status, body). */
	static final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
	/**
	 * Synchronized because the server thread adds to received and reads answers while the test
	 * thread clears and inspects them.
	 */
	static final Map<String, Object[]> answers = Collections.synchronizedMap(new HashMap<String, Object[]>());
	static HttpServer server;
	static String base;

	AnnotationConfigApplicationContext context;
	JsonClient client;
	Map<String, Object> contents = map("title", "标题");

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.ISO_8859_1);
			received.add(new String[] { exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body });
			Object[] answer = answers.containsKey(path) ? answers.get(path) : new Object[] { 404, "" };
			byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void createBeans() {
		// The collections are static, so without clearing, last() or the empty check in sendWeibo
		// could see an earlier test's requests.
		received.clear();
		answers.clear();
		context = new AnnotationConfigApplicationContext(JsonClient.class, SimpleHttpTemplate.class, CacheParser3.class, RClient.class);
		client = context.getBean(JsonClient.class);
	}

	@After
	public void closeBeans() {
		context.close();
	}

	/**
	 * Arguments alternate key and value: map("a", 1, "b", "x") gives {a=1, b=x}; an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static void answer(String path, int status, String body) {
		answers.put(path, new Object[] { status, body });
	}

	static String[] last() {
		return received.get(received.size() - 1);
	}

	/** The message that the last request posted as its one form field, "data". */
	static Map<String, Object> queued() throws Exception {
		Map<String, String> form = decode(last()[3]);
		assertEquals(Collections.singleton("data"), form.keySet());
		// Jackson reads untyped JSON integers as Integer, which is why queued maps hold 7 while
		// decoded queries hold "7".
		return new ObjectMapper().readValue(form.get("data"), Map.class);
	}

	/**
	 * The fixed failure the client is expected to return, not throw, for a bad status, a body that
	 * won't map, or a refused connection.
	 */
	static void assertFailed(JsonResult result) {
		assertEquals(-1, result.getCode());
		assertEquals("接口调用出错", result.getMessage());
	}

	@Test
	public void getHttpJsonResult() throws Exception {
		answer("/a", 200, "{\"code\":3,\"message\":\"m\",\"result\":\"r\"}");
		assertEquals("JsonResult{code=3, message=m, result=r}", client.getHttpJsonResult(base + "/a?x=1").toString());
		assertEquals("GET x=1", last()[0] + " " + last()[2]);
		// A body that is not JSON is expected back, trimmed, as the result: " plain " gives
		// "plain".
		answer("/a", 200, " plain ");
		assertEquals("plain", client.getHttpJsonResult(base + "/a").getResult());
		answer("/a", 500, "{\"code\":0}");
		assertFailed(client.getHttpJsonResult(base + "/a"));
		// bodies that start as a JsonResult but do not map or parse
		answer("/a", 200, "{\"code\":0,\"result\":{\"id\":1}}");
		assertFailed(client.getHttpJsonResult(base + "/a"));
		answer("/a", 200, "{\"code\":0,\"mess");
		assertFailed(client.getHttpJsonResult(base + "/a"));
		int closedPort;
		// Binding a socket and closing it at once leaves a port with no listener, so the client
		// meets a refused connection instead of an HTTP reply.
		try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertFailed(client.getHttpJsonResult("http://127.0.0.1:" + closedPort + "/a"));
	}

	@Test
	public void post() throws Exception {
		answer("/p", 200, "{\"code\":2,\"message\":\"已收到\"}");
		assertEquals("已收到", client.post(base + "/p", map("a", 1, "b", "中文")).getMessage());
		assertEquals("POST", last()[0]);
		// Values are posted as text, so 1 arrives as "1"; decode reads them as GBK.
		assertEquals(map("a", "1", "b", "中文"), decode(last()[3]));
		answer("/p", 200, " ");
		// Unlike getHttpJsonResult, post is expected to throw on a blank body with this message,
		// and on a 500 with the status in its message.
		assertEquals("返回空结果集,提交有误!", assertThrows(Exception.class, () -> client.post(base + "/p", map("a", 1))).getMessage());
		answer("/p", 500, "ok");
		assertTrue(assertThrows(Exception.class, () -> client.post(base + "/p", map("a", 1))).getMessage().contains("500"));
	}

	@Test
	public void get() throws Exception {
		answer("/g", 200, "done");
		assertEquals("done", client.get(base + "/g", map("name", "中文")).getResult());
		// The query is expected to start with & and to carry 中文 as GBK percent-escapes, two bytes
		// per character.
		assertEquals("&name=%D6%D0%CE%C4", last()[2]);
		answer("/g", 200, "");
		assertThrows(Exception.class, () -> client.get(base + "/g", map("name", "x")));
	}

	@Test
	public void newsfeed() throws Exception {
		answer("/q", 200, "1");
		// Through the queue the raw body is the result, and the message carries the ids as numbers
		// and contents as JSON text.
		assertEquals("1", client.newsfeed(base + "/q", 7, 8, contents).getResult());
		assertEquals(map("appName", "bip", "actionType", "createNewsfeed",
				"msg", map("act", "create", "accountId", 7, "typeId", 8, "content", CONTENT)), queued());

		client.setDirectToBIP(true);
		answer("/intf/newsfeed.jsp", 200, "{\"code\":0,\"result\":\"2\"}");
		assertEquals("2", client.newsfeed(base, 7, 8, contents).getResult());
		// Direct mode sends to /intf/newsfeed.jsp under base with every field in the query, so all
		// of them arrive as strings.
		assertEquals(map("act", "create", "accountId", "7", "typeId", "8", "content", CONTENT), decode(last()[2]));
		answer("/intf/newsfeed.jsp", 500, "");
		// Here a 500 is expected as a JsonResult with code -1 and the status in its message,
		// rather than an exception as from post.
		JsonResult failed = client.newsfeed(base, 7, 8, contents);
		assertEquals(-1, failed.getCode());
		assertTrue(failed.getMessage().contains("500"));
	}

	@Test
	public void sysnotice() throws Exception {
		answer("/q", 200, "1");
		assertEquals("1", client.sysnotice(base + "/q", 5, 7, 8, contents).getResult());
		assertEquals(map("appName", "bip", "actionType", "createSysnotice",
				"msg", map("act", "create", "accountId", 7, "typeId", 8, "content", CONTENT, "senderId", 5)), queued());

		answer("/intf/sysnotice.jsp", 200, "{\"code\":0,\"result\":\"1\"}");
		assertEquals("1", client.sysnoticeByDirect(base, 5, 7, 8, contents).getResult());
		assertEquals(map("act", "create", "accountId", "7", "senderId", "5", "typeId", "8", "content", CONTENT), decode(last()[2]));
	}

	@Test
	public void weiboAndBipByHttpsqs() throws Exception {
		answer("/q", 200, "1");
		client.weiboByHttpsqs(base + "/q", 7, 8, contents);
		assertEquals("createWeibo", queued().get("actionType"));
		client.bipByHttpsqs(base + "/q", 7, 8, "createBlog", contents);
		assertEquals("createBlog", queued().get("actionType"));
	}

	@Test
	public void json2Map() {
		assertEquals(map("a", 1), client.json2Map("{\"a\":1}"));
		// Blank or malformed text is expected to give an empty map, not null or an exception.
		assertTrue(client.json2Map(" ").isEmpty());
		assertTrue(client.json2Map("{bad").isEmpty());
	}

	@Test
	public void sendWeibo() throws Exception {
		assertEquals("内容不能为空", client.sendWeibo(base + "/s", base + "/q", 7, "g", 8, null).getMessage());
		assertTrue(received.isEmpty());

		answer("/s", 200, "{}");
		JsonResult result = client.sendWeibo(base + "/s", base + "/q", 7, "g", 8, contents);
		assertEquals("-1 没有用户配置", result.getCode() + " " + result.getMessage());
		// A settings reply without result ends the call with code -1 before anything is queued.
		// The settings request posts accountId, genName and bolLogin=0.
		assertEquals(map("accountId", "7", "genName", "g", "bolLogin", "0"), decode(last()[3]));

		answer("/s", 200, "{\"result\":[{\"settingStatus\":false},{\"settingStatus\":true}]}");
		answer("/q", 200, "3");
		// With a result list, the list is expected under setting in the queued content, false
		// entries included. The queue's reply 3 becomes the result.
		assertEquals("3", client.sendWeibo(base + "/s", base + "/q", 7, "g", 8, contents).getResult());
		Map<String, Object> msg = (Map<String, Object>) queued().get("msg");
		assertEquals(map("title", "标题", "setting", Arrays.asList(map("settingStatus", false), map("settingStatus", true))),
				client.json2Map((String) msg.get("content")));

		answer("/s", 200, "{\"result\":[{\"settingStatus\":false}]}");
		received.clear();
		// An empty map passes the null check. With only false settings, the call is expected to
		// stop after the settings request with code 0 and no message.
		result = client.sendWeibo(base + "/s", base + "/q", 7, "g", 8, map());
		assertEquals("0 null", result.getCode() + " " + result.getMessage());
		assertEquals(1, received.size());
	}

	@Test
	public void getSetting() throws Exception {
		answer("/s", 200, "{\"a\":[1]}");
		assertEquals(map("a", Arrays.asList(1)), client.getSetting(base + "/s", map("k", "v")));
		assertEquals(map("k", "v"), decode(last()[3]));
		// A null settings URL and a 500 both give null rather than an exception.
		assertNull(client.getSetting(null, map("k", "v")));
		answer("/s", 500, "");
		assertNull(client.getSetting(base + "/s", map("k", "v")));
	}
}
