/*
 * Starts timing one client request from its context and returns the tracker that ends it.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientResponse;

public interface ClientMetricMarker {

  ClientTracker<HttpClientResponse> start(HttpRequestContext context);
}
