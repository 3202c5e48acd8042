/*
 * Measures each client request by wall-clock time. start() notes the start time and returns a
 * tracker. The tracker's complete() logs the method, the absolute URI, the failure or the status,
 * and the elapsed milliseconds.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Times each client request and logs its method, URI, status or error, and cost.
 */
@Component("ZipkinMetricMarker")
public class ClientMetricLogger implements ClientMetricMarker {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientMetricLogger.class);

  @Override
  public ClientTracker<HttpClientResponse> start(HttpRequestContext context) {
    long begin = System.currentTimeMillis();
    HttpClientRequest request = context.getRequest();
    // The request is read from the context when start is called. The context must therefore
    // already hold it, or the tracker fails when it logs.
    return (response, cause) -> {
      long cost = System.currentTimeMillis() - begin;
      if (cause != null) {
        LOGGER.info("{} {} failed: {}, cost: {}ms", request.method(), request.absoluteURI(), cause.toString(), cost);
      } else {
        LOGGER.info("{} {} status: {}, cost: {}ms", request.method(), request.absoluteURI(), response.statusCode(), cost);
      }
    };
  }
}
