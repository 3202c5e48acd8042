/*
 * Each request pairs the Vert.x request with its own context and is returned as an
 * HttpClientRequestExt. The overloads that take a handler build the request first and then attach
 * the handler. close() passes straight to the wrapped Vert.x client.
 */
package cse.common.http;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

/**
 * Wraps a Vert.x client so that every request reports its steps to a new HttpRequestContext.
 */
public class CseHttpClient {

  private final HttpClient client;

  public CseHttpClient(HttpClient client) {
    this.client = client;
  }

  public HttpClientRequestExt request(HttpMethod method, int port, String host, String url) {
    // A new context per call means no step state is shared between requests.
    return new CseHttpClientRequest(client.request(method, port, host, url), new HttpRequestContext());
  }

  public HttpClientRequestExt request(HttpMethod method, String url) {
    return new CseHttpClientRequest(client.request(method, url), new HttpRequestContext());
  }

  public HttpClientRequestExt request(HttpMethod method, String url,
      Handler<HttpClientResponse> responseHandler) {
    // Delegates to the two-argument form, so the path-only request goes to the client's default
    // host and port.
    return (HttpClientRequestExt) request(method, url).handler(responseHandler);
  }

  public HttpClientRequestExt request(HttpMethod method, int port, String host, String url,
      Handler<HttpClientResponse> responseHandler) {
    return (HttpClientRequestExt) request(method, port, host, url).handler(responseHandler);
  }

  public void close() {
    client.close();
  }
}
