/*
 * Wraps a Vert.x HttpClientRequest so that lifecycle points are reported to an HttpRequestContext,
 * while every other call passes straight to the delegate. Setting the response handler calls
 * preRequest and sends each response to onResponse before the caller's handler. Each of the four
 * end variants calls onRequest before ending. The exception handler calls onException before the
 * caller's handler. Fluent methods return this wrapper rather than the delegate, so chained calls
 * keep the reporting behaviour and addEventAware stays reachable.
 */
package cse.common.http;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpConnection;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpVersion;

import java.util.function.BiConsumer;

public class CseHttpClientRequest implements HttpClientRequestExt {

  /**
   * Receives every call, and holds the handlers that actually get registered.
   */
  private HttpClientRequest delegate;
  /**
   * Receives lifecycle notifications and holds the listeners added by addEventAware.
   */
  private HttpRequestContext context;

  public CseHttpClientRequest(HttpClientRequest request, HttpRequestContext clientContext) {
    this.delegate = request;
    this.context = clientContext;
  }

  @Override
  public HttpClientRequestExt exceptionHandler(Handler<Throwable> handler) {
    // The context is told about the failure first, so its listeners run before the caller's
    // handler.
    delegate.exceptionHandler(cause -> {
      context.onException(cause);
      handler.handle(cause);
    });
    return this;
  }

  @Override
  public HttpClientRequestExt write(Buffer data) {
    // Returns the wrapper instead of the delegate's return value; the other fluent methods follow
    // the same pattern.
    delegate.write(data);
    return this;
  }

  @Override
  public HttpClientRequestExt setWriteQueueMaxSize(int maxSize) {
    delegate.setWriteQueueMaxSize(maxSize);
    return this;
  }

  @Override
  public boolean writeQueueFull() {
    return delegate.writeQueueFull();
  }

  @Override
  public HttpClientRequestExt drainHandler(Handler<Void> handler) {
    delegate.drainHandler(handler);
    return this;
  }

  @Override
  public HttpClientRequestExt handler(Handler<HttpClientResponse> handler) {
    // preRequest fires when the handler is registered, not when a response arrives; AbstractClient
    // registers it before calling end, so preRequest comes before onRequest.
    context.preRequest();
    delegate.handler(rsp -> {
      // The context sees each response before the caller's handler runs.
      context.onResponse(rsp);
      handler.handle(rsp);
    });
    return this;
  }

  @Override
  public HttpClientRequestExt pause() {
    delegate.pause();
    return this;
  }

  @Override
  public HttpClientRequestExt resume() {
    delegate.resume();
    return this;
  }

  @Override
  public HttpClientRequestExt endHandler(Handler<Void> endHandler) {
    delegate.endHandler(endHandler);
    return this;
  }

  @Override
  public HttpClientRequestExt setFollowRedirects(boolean followRedirects) {
    delegate.setFollowRedirects(followRedirects);
    return this;
  }

  @Override
  public HttpClientRequestExt setChunked(boolean chunked) {
    delegate.setChunked(chunked);
    return this;
  }

  @Override
  public boolean isChunked() {
    return delegate.isChunked();
  }

  @Override
  public HttpMethod method() {
    return delegate.method();
  }

  @Override
  public String getRawMethod() {
    return delegate.getRawMethod();
  }

  @Override
  public HttpClientRequestExt setRawMethod(String method) {
    delegate.setRawMethod(method);
    return this;
  }

  @Override
  public String absoluteURI() {
    return delegate.absoluteURI();
  }

  @Override
  public String uri() {
    return delegate.uri();
  }

  @Override
  public String path() {
    return delegate.path();
  }

  @Override
  public String query() {
    return delegate.query();
  }

  @Override
  public HttpClientRequestExt setHost(String host) {
    delegate.setHost(host);
    return this;
  }

  @Override
  public String getHost() {
    return delegate.getHost();
  }

  @Override
  public MultiMap headers() {
    return delegate.headers();
  }

  @Override
  public HttpClientRequestExt putHeader(String name, String value) {
    delegate.putHeader(name, value);
    return this;
  }

  @Override
  public HttpClientRequestExt putHeader(CharSequence name, CharSequence value) {
    delegate.putHeader(name, value);
    return this;
  }

  @Override
  public HttpClientRequestExt putHeader(String name, Iterable<String> values) {
    delegate.putHeader(name, values);
    return this;
  }

  @Override
  public HttpClientRequestExt putHeader(CharSequence name, Iterable<CharSequence> values) {
    delegate.putHeader(name, values);
    return this;
  }

  @Override
  public HttpClientRequestExt write(String chunk) {
    delegate.write(chunk);
    return this;
  }

  @Override
  public HttpClientRequestExt write(String chunk, String enc) {
    delegate.write(chunk, enc);
    return this;
  }

  @Override
  public HttpClientRequestExt continueHandler(Handler<Void> handler) {
    delegate.continueHandler(handler);
    return this;
  }

  @Override
  public HttpClientRequestExt sendHead() {
    delegate.sendHead();
    return this;
  }

  @Override
  public HttpClientRequestExt sendHead(Handler<HttpVersion> completionHandler) {
    delegate.sendHead(completionHandler);
    return this;
  }

  @Override
  public void end(String chunk) {
    // onRequest runs before the delegate sends the final chunk; each end overload repeats this.
    this.context.onRequest(this);
    delegate.end(chunk);
  }

  @Override
  public void end(String chunk, String enc) {
    this.context.onRequest(this);
    delegate.end(chunk, enc);
  }

  @Override
  public void end(Buffer chunk) {
    this.context.onRequest(this);
    delegate.end(chunk);
  }

  @Override
  public void end() {
    this.context.onRequest(this);
    delegate.end();
  }

  @Override
  public HttpClientRequestExt setTimeout(long timeoutMs) {
    delegate.setTimeout(timeoutMs);
    return this;
  }

  @Override
  public HttpClientRequestExt pushHandler(Handler<HttpClientRequest> handler) {
    delegate.pushHandler(handler);
    return this;
  }

  @Override
  public boolean reset(long code) {
    // Returns the delegate's result unchanged.
    return delegate.reset(code);
  }

  @Override
  public HttpConnection connection() {
    return delegate.connection();
  }

  @Override
  public HttpClientRequestExt connectionHandler(Handler<HttpConnection> handler) {
    delegate.connectionHandler(handler);
    return this;
  }

  @Override
  public HttpClientRequestExt writeCustomFrame(int type, int flags, Buffer payload) {
    delegate.writeCustomFrame(type, flags, payload);
    return this;
  }

  @Override
  public HttpClientRequestExt addEventAware(
      BiConsumer<HttpRequestContext, HttpRequestContext.Event> aware) {
    // Listeners are attached to the context rather than the delegate, and the wrapper is returned
    // for chaining.
    context.addAware(aware);
    return this;
  }
}
