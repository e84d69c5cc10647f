// Stand-in for the cn.pconline.r.client library, which no registry serves: only what JsonClient calls.
package cn.pconline.r.client;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends a request through one HttpClient, hands the response to the extractor and closes it. A
 * refused connection and the extractor's own IOException reach the caller unchanged.
 */
public class SimpleHttpTemplate {

	private final CloseableHttpClient httpClient = HttpClients.createDefault();

	public <T> T get(String url, Header[] headers, ResponseExtractor<T> extractor) throws IOException {
		return execute(new HttpGet(url), headers, extractor);
	}

	public <T> T post(String url, Header[] headers, ResponseExtractor<T> extractor, HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post, headers, extractor);
	}

	private <T> T execute(HttpUriRequest request, Header[] headers, ResponseExtractor<T> extractor) throws IOException {
		if (headers != null) {
			request.setHeaders(headers);
		}
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			return extractor.extractData(response);
		}
	}
}
