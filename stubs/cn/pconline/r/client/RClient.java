// Stand-in for the cn.pconline.r.client library, which no registry serves: JsonClient autowires it and calls nothing on it.
package cn.pconline.r.client;

public class RClient {
}
