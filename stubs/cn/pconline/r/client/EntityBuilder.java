// Stand-in for the cn.pconline.r.client library, which no registry serves: only what JsonClient calls.
package cn.pconline.r.client;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds an application/x-www-form-urlencoded body, encoded in GBK as JsonClient.get encodes its query.
 */
public class EntityBuilder {

	private final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

	public static EntityBuilder entity() {
		return new EntityBuilder();
	}

	public EntityBuilder params(Map<String, Object> params) {
		for (Map.Entry<String, Object> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
		}
		return this;
	}

	public HttpEntity build() {
		return new UrlEncodedFormEntity(pairs, Charset.forName("GBK"));
	}
}
