/*
 * A Vert.x client request that also lets callers listen to the steps recorded in its
 * HttpRequestContext.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientRequest;

import java.util.function.BiConsumer;

public interface HttpClientRequestExt extends HttpClientRequest {

  HttpClientRequestExt addEventAware(BiConsumer<HttpRequestContext, HttpRequestContext.Event> aware);
}
