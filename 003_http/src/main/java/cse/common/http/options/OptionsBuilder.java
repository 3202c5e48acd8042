package cse.common.http.options;

import cse.common.http.ResponseFailException;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;

import java.util.function.BiConsumer;

public class OptionsBuilder {

  private ClientRequestOptions options = new ClientRequestOptions();

  public OptionsBuilder from(ClientRequestOptions other) {
    options = new ClientRequestOptions(other);
    return this;
  }

  public OptionsBuilder copy() {
    return new OptionsBuilder().from(options);
  }

  public OptionsBuilder method(HttpMethod method) {
    options.method = method;
    return this;
  }

  public OptionsBuilder get() {
    return method(HttpMethod.GET);
  }

  public OptionsBuilder post() {
    return method(HttpMethod.POST);
  }

  /**
   * The main address: a path, or host:port and a path, or a whole URI.
   */
  public OptionsBuilder url(String url) {
    options.url = url;
    return this;
  }

  /**
   * A standby address, tried in the given order when the ones before it cannot be reached. What it
   * leaves out of port and path comes from the main address.
   */
  public OptionsBuilder standby(String address) {
    options.standbyUrls.add(address);
    return this;
  }

  public OptionsBuilder putHeader(String name, String value) {
    options.headers.set(name, value);
    return this;
  }

  public OptionsBuilder body(String body) {
    options.body = body;
    return this;
  }

  /**
   * The body of a 2xx answer.
   */
  public OptionsBuilder bodyHandler(Handler<Buffer> handler) {
    return bodyHeaderHandler((buffer, headers) -> handler.handle(buffer));
  }

  /**
   * The body and headers of a 2xx answer.
   */
  public OptionsBuilder bodyHeaderHandler(BiConsumer<Buffer, MultiMap> handler) {
    options.bodyHeaderHandler = handler;
    return this;
  }

  /**
   * A non-2xx answer; also every connection or response error that has no handler of its own.
   */
  public OptionsBuilder errorHandler(Handler<ResponseFailException> handler) {
    options.errorHandler = handler;
    return this;
  }

  public OptionsBuilder requestErrorHandler(Handler<ResponseFailException> handler) {
    options.requestErrorHandler = handler;
    return this;
  }

  public ClientRequestOptions build() {
    ClientRequestOptions built = new ClientRequestOptions(options);
    built.clientAddress = ClientAddress.create(built.url);
    built.standbyUrls.forEach(standby -> built.standbys.add(ClientAddress.create(standby)));
    if (built.requestErrorHandler == null) {
      built.requestErrorHandler = built.errorHandler;
    }
    if (built.responseErrorHandler == null) {
      built.responseErrorHandler = built.errorHandler;
    }
    return built;
  }
}
