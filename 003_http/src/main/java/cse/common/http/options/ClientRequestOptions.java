/*
 * Holds one request's settings in package-private fields that OptionsBuilder fills. build() runs
 * the copy constructor, then derives clientAddress and standbys from the URL strings and fills
 * missing request and response error handlers with the general one. Public getters and has-checks
 * let the client read every setting. Each instance, copies included, gets its own AtomicBoolean
 * for callers to coordinate on.
 */
package cse.common.http.options;

import cse.common.http.HttpRequestContext;
import cse.common.http.ResponseFailException;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * One request of a client: method, address, headers, body and handlers. Built by OptionsBuilder.
 */
public class ClientRequestOptions {

  /**
   * GET unless the builder sets another method.
   */
  HttpMethod method = HttpMethod.GET;

  String url;

  /**
   * Parsed from url by build(); the copy constructor does not carry it over.
   */
  ClientAddress clientAddress;

  List<String> standbyUrls = new ArrayList<>();

  /**
   * Filled from standbyUrls, in their order, only by build(). An instance made by the copy
   * constructor alone therefore has an empty list here.
   */
  List<ClientAddress> standbys = new ArrayList<>();

  MultiMap headers = MultiMap.caseInsensitiveMultiMap();

  String body;

  BiConsumer<Buffer, MultiMap> bodyHeaderHandler;

  BiConsumer<HttpClientResponse, Buffer> responseHandler;

  Handler<ResponseFailException> errorHandler;

  Handler<ResponseFailException> requestErrorHandler;

  Handler<ResponseFailException> responseErrorHandler;

  BiConsumer<HttpRequestContext, HttpRequestContext.Event> eventAware;

  Map<String, Object> contextData;

  boolean skipErrorMatch;

  private final AtomicBoolean lock = new AtomicBoolean(false);

  ClientRequestOptions() {
  }

  /**
   * Copies standbyUrls and headers into new containers, so later builder changes do not reach a
   * built instance. clientAddress and standbys are left out because build() recomputes them. The
   * handlers are shared by reference, and the new instance's lock starts at false.
   */
  ClientRequestOptions(ClientRequestOptions other) {
    method = other.method;
    url = other.url;
    standbyUrls = new ArrayList<>(other.standbyUrls);
    headers = MultiMap.caseInsensitiveMultiMap().addAll(other.headers);
    body = other.body;
    bodyHeaderHandler = other.bodyHeaderHandler;
    responseHandler = other.responseHandler;
    errorHandler = other.errorHandler;
    requestErrorHandler = other.requestErrorHandler;
    responseErrorHandler = other.responseErrorHandler;
    eventAware = other.eventAware;
    // The same map object is shared, so a change to it shows in every copy.
    contextData = other.contextData;
    skipErrorMatch = other.skipErrorMatch;
  }

  public static OptionsBuilder builder() {
    return new OptionsBuilder();
  }

  public HttpMethod getMethod() {
    return method;
  }

  public String getUrl() {
    return url;
  }

  public ClientAddress getClientAddress() {
    return clientAddress;
  }

  public boolean hasHost() {
    return ClientAddress.hasHost(clientAddress);
  }

  public boolean hasPort() {
    return ClientAddress.hasPort(clientAddress);
  }

  public boolean hasStandbys() {
    // Looks only at the parsed standbys, not at standbyUrls.
    return !standbys.isEmpty();
  }

  public List<ClientAddress> getStandbys() {
    return standbys;
  }

  public MultiMap getHeaders() {
    return headers;
  }

  public boolean hasBody() {
    return body != null;
  }

  public String getBody() {
    return body;
  }

  public boolean hasBodyHeaderHandler() {
    return bodyHeaderHandler != null;
  }

  public BiConsumer<Buffer, MultiMap> getBodyHeaderHandler() {
    return bodyHeaderHandler;
  }

  public boolean hasResponseHandler() {
    return responseHandler != null;
  }

  public BiConsumer<HttpClientResponse, Buffer> getResponseHandler() {
    return responseHandler;
  }

  public boolean hasErrorHandler() {
    return errorHandler != null;
  }

  public Handler<ResponseFailException> getErrorHandler() {
    return errorHandler;
  }

  public boolean hasRequestErrorHandler() {
    return requestErrorHandler != null;
  }

  public Handler<ResponseFailException> getRequestErrorHandler() {
    return requestErrorHandler;
  }

  public boolean hasResponseErrorHandler() {
    return responseErrorHandler != null;
  }

  public Handler<ResponseFailException> getResponseErrorHandler() {
    return responseErrorHandler;
  }

  public boolean hasEventAware() {
    return eventAware != null;
  }

  public BiConsumer<HttpRequestContext, HttpRequestContext.Event> getEventAware() {
    return eventAware;
  }

  public boolean hasContextData() {
    return contextData != null;
  }

  public Map<String, Object> getContextData() {
    return contextData;
  }

  public boolean isSkipErrorMatch() {
    return skipErrorMatch;
  }

  /**
   * The same AtomicBoolean for the life of this instance; copies get their own.
   */
  public AtomicBoolean getLock() {
    return lock;
  }
}
