/*
 * Callers report each step through preRequest, onRequest, onResponse or onException. Each of these
 * stores its value first and then calls every listener in the order they were registered, so a
 * listener reads the new state through the getters. A concurrent attribute map carries extra
 * per-request data between listeners.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The state of one client request. Each step records its value and tells every aware listener.
 */
public class HttpRequestContext {

  public enum Event {
    RRE_REQUEST, REQUEST, RESPONSE, EXCEPTION
  }

  private HttpClientRequest request;

  private HttpClientResponse response;

  private Throwable cause;

  private final Map<String, Object> attributes = new ConcurrentHashMap<>();

  /**
   * Copy-on-write, so a listener may register another one while an event is firing; the new
   * listener misses the event in progress.
   */
  private final List<BiConsumer<HttpRequestContext, Event>> awares = new CopyOnWriteArrayList<>();

  public void addAware(BiConsumer<HttpRequestContext, Event> aware) {
    awares.add(aware);
  }

  public void preRequest() {
    fire(Event.RRE_REQUEST);
  }

  public void onRequest(HttpClientRequest request) {
    this.request = request;
    fire(Event.REQUEST);
  }

  public void onResponse(HttpClientResponse response) {
    this.response = response;
    fire(Event.RESPONSE);
  }

  public void onException(Throwable cause) {
    this.cause = cause;
    fire(Event.EXCEPTION);
  }

  private void fire(Event event) {
    // A listener that throws stops the listeners after it, and the exception reaches whoever
    // reported the step.
    awares.forEach(aware -> aware.accept(this, event));
  }

  public HttpClientRequest getRequest() {
    return request;
  }

  public HttpClientResponse getResponse() {
    return response;
  }

  public Throwable getCause() {
    return cause;
  }

  public void set(String key, Object value) {
    // ConcurrentHashMap rejects null values, so setting null removes the key instead.
    if (value == null) {
      attributes.remove(key);
    } else {
      attributes.put(key, value);
    }
  }

  public Object get(String key) {
    return attributes.get(key);
  }
}
