// Stand-in for the cn.pconline.r.client library, which no registry serves: only what JsonClient calls.
package cn.pconline.r.client;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseExtractor<T> {

	T extractData(HttpResponse response) throws IOException;
}
