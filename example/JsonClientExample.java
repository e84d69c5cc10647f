/*
 * Builds a Spring context from JsonClient, SimpleHttpTemplate, CacheParser3 and RClient, then
 * prints the result of each call against the base URL in args[0]. It makes a newsfeed call through
 * the queue path, sets direct mode and repeats the call, then sends a system notice and a weibo
 * post.
 */
package example;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.pc.sns.cache.CacheParser3;
import cn.pc.util.JsonClient;
import cn.pconline.r.client.RClient;
import cn.pconline.r.client.SimpleHttpTemplate;

/**
 * Wires JsonClient as a caller does and makes the usual calls against the base URL given as the
 * argument, such as the stand-in's http://127.0.0.1:8090.
 */
public class JsonClientExample {

	public static void main(String[] args) {
		String url = args[0];
		// try-with-resources closes the context, and its singletons with it, even when a call
		// throws.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				JsonClient.class, SimpleHttpTemplate.class, CacheParser3.class, RClient.class)) {
			JsonClient client = context.getBean(JsonClient.class);
			Map<String, Object> contents = new HashMap<String, Object>();
			contents.put("title", "hello");
			System.out.println("newsfeed through the queue: " + client.newsfeed(url + "/queue", 1001, 1, contents));
			// The flag stays set on this one bean for every call after it.
			client.setDirectToBIP(true);
			System.out.println("newsfeed directly: " + client.newsfeed(url, 1001, 1, contents));
			System.out.println("sysnotice: " + client.sysnotice(url + "/queue", 1, 1001, 2, contents));
			System.out.println("sendWeibo: " + client.sendWeibo(url + "/setting", url + "/queue", 1001, "weibo", 3, contents));
		}
	}
}
