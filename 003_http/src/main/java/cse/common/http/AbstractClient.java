/*
 * Sends HTTP requests through pooled Vert.x clients to an ordered list of addresses, and moves on
 * to the next address when a request fails with an error classified as a network error. The public
 * request(ClientRequestOptions) fills in a missing host and port from the client properties,
 * appends standby addresses, and lets the address cache manager sort them. The private overloads
 * then chain a retrying error handler, and finally build, send and wire up one request. Every
 * request gets the shared eventAware listener, which keeps a metric tracker and calls the
 * onSuccess and onException hooks. afterPropertiesSet must run before any request, because it
 * builds the options and registers with HostManage.
 */
package cse.common.http;

import cse.common.http.error.CommonErrorManager;
import cse.common.http.error.beans.ErrorType;
import cse.common.http.options.ClientAddress;
import cse.common.http.options.ClientAddressCacheManager;
import cse.common.http.options.ClientRequestOptions;
import cse.common.http.options.OptionsBuilder;
import cse.common.https.HttpUtil;
import cse.common.util.DNSResoleUtil;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractClient extends AbstractHostHolder implements
    InitializingBean, cse.common.http.error.ErrorHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractClient.class);

  /**
   * Number of unhandled context exceptions tolerated; the check is strictly greater-than, so the
   * fourth exception removes the context's client.
   */
  private static final int TIMES_TO_BREAK = 3;
  /**
   * 默认构建时配置的
   * 包含公共的及默认的属性
   */
  private HttpClientOptions clientOptions = new HttpClientOptions();

  @Autowired
  private Vertx vertx;

  @Autowired
  @Qualifier("ZipkinMetricMarker")
  private ClientMetricMarker metricMarker;

  @Autowired
  private ClientAddressCacheManager clientAddressCacheManager;

  /**
   * Round-robin counter, used only when a request starts outside a Vert.x context.
   */
  private AtomicInteger nextIndex = new AtomicInteger();

  /**
   * One client per Vert.x context; non-Vert.x callers pick among all pooled clients.
   */
  private Map<Context, CseHttpClient> clientPool = new ConcurrentHashMap<>();

  /**
   * Shared by the exception handlers of all contexts, so exceptions on different contexts add up
   * toward the same limit.
   */
  private AtomicInteger unHandledTimes = new AtomicInteger(0);

  protected HttpClientOptions getHttpClientOptions() {
    return clientOptions;
  }
  /**
   * 构建一个可选的httpclient options，指定host,port
   * */
  protected HttpClientOptions getHttpClientOptions(String host, int port) {
    // Copies the shared defaults so that setting host and port never changes clientOptions itself.
    HttpClientOptions otherClientOptions = new HttpClientOptions(clientOptions);
    otherClientOptions.setDefaultHost(host).setDefaultPort(port);
    return otherClientOptions;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    ClientProperties properties = getClientProperties();
    // Replaces the default-constructed options from the field initializer with ones built from the
    // properties.
    clientOptions = HttpClientOptionFactory.buildOptions(properties);
    if (!properties.isHostResolvable()) {
      disableHostResolved();
    }
    // Registers this instance with HostManage under the configured host, after the options exist,
    // so getHost already reflects them.
    HostManage.getInstance().register(properties.getHost(), this);
  }

  public abstract ClientProperties getClientProperties();

  private HttpClientRequestExt request(
      HttpMethod method,
      int port,
      String host,
      String url) {
    // The host and port options only take effect if no client exists yet for the current context,
    // because client() reuses a pooled client as it is.
    return client(getHttpClientOptions(host, port))
        .request(method, port, host, url)
        .addEventAware(eventAware);
  }

  private HttpClientRequestExt request(
      HttpMethod method,
      String url) {
    return client(getHttpClientOptions())
        .request(method, url)
        .addEventAware(eventAware);
  }

  private HttpClientRequestExt request(
      HttpMethod method,
      String url,
      Handler<HttpClientResponse> responseHandler) {
    return client(getHttpClientOptions())
        .request(method, url, responseHandler)
        .addEventAware(eventAware);
  }

  private HttpClientRequestExt request(
      HttpMethod method,
      int port,
      String host,
      String uri,
      Handler<HttpClientResponse> responseHandler) {
    return client(getHttpClientOptions(host, port))
        .request(method, port, host, uri, responseHandler)
        .addEventAware(eventAware);
  }

  public void request(ClientRequestOptions options) {
    // The master address is modified in place and then added as the same object, so the defaults
    // written here travel with it.
    LinkedList<ClientAddress> addressList = new LinkedList<>();
    ClientAddress master = options.getClientAddress();
    if (!options.hasHost()) {
        master.setHost(getHost());
    }
    if (!options.hasPort()) {
        master.setPort(getClientProperties().getPort());
    }
    addressList.addFirst(options.getClientAddress());
    // 处理standby
    if (options.hasStandbys()) {
      List<ClientAddress> standbys = options.getStandbys();
      standbys.forEach(standby -> {
        // Standbys inherit only the port and URL from the master, never the host; for example,
        // master a:8080/x and standby b with no port or URL become b:8080/x.
        if (!ClientAddress.hasPort(standby)) {
          standby.setPort(master.getPort());
        }
        if (!ClientAddress.hasUrl(standby)) {
          standby.setUrl(master.getUrl());
        }
      });
      addressList.addAll(standbys);
    }
    // 排序 ，选择头节点
    clientAddressCacheManager.sort(addressList);
    request(options, addressList);
  }
    /**
     * @param addressList 地址链接表
     */
  private void request(ClientRequestOptions options, LinkedList<ClientAddress> addressList) {
    // The list is shared across retries, so each retry consumes the next address; the public
    // overload always adds the master, so the list is not empty on the first call.
    ClientAddress clientAddress = addressList.removeFirst();
    Handler<ResponseFailException> originRequestExceptionHandler = options.getRequestErrorHandler();
    // Wraps the handler only while another address remains; the last address runs with the
    // caller's original handler.
    if (addressList.peekFirst() != null) {
      // 将当前的原始option选项
      OptionsBuilder builder = ClientRequestOptions.builder().from(options);
      builder.requestErrorHandler(cause -> {
        // Only network-classified failures move to the next address and mark this one unhealthy.
        // For addresses A, B and C, a network failure on A retries B with a new wrapper, and a
        // failure on B retries C with the original handler.
        if (cause != null && ErrorType.Network.equals(CommonErrorManager.classify(cause.getCause()))) {
          LOGGER.error("request to {}:{}{} failed, try next address, cause: {}", clientAddress.getHost(),
              clientAddress.getPort(), clientAddress.getUrl(), cause.getMessage());
          clientAddressCacheManager.cacheUnhealthyAddress(clientAddress);
          // Restores the original handler on the copy so the recursive call can wrap it again or
          // leave it alone if it is the last address.
          ClientRequestOptions retryOptions = builder.copy()
              .requestErrorHandler(originRequestExceptionHandler)
              .build();
          request(retryOptions, addressList);
        } else {
          // A null cause or a non-network error goes straight to the caller's handler, without a
          // retry.
          originRequestExceptionHandler.handle(cause);
        }
      });
      options = builder.build();
    }
    request(options, clientAddress);
  }

  private void request(ClientRequestOptions options, ClientAddress clientAddress) {
    // 真正处理请求接收
    HttpClientRequestExt requestExt = request(options.getMethod(), clientAddress.getPort(), clientAddress.getHost(), clientAddress.getUrl());
    if (options.hasContextData() || options.hasEventAware()) {
      // A caller-supplied listener takes the place of copying the span context, so context data is
      // ignored when both are set.
      if (options.hasEventAware()) {
        requestExt.addEventAware(options.getEventAware());
      } else {
        requestExt.addEventAware((ctx, event) -> {
          if (event == HttpRequestContext.Event.RRE_REQUEST) {
            ctx.set("x-metric-span-context", options.getContextData().get("x-metric-span-context"));
          }
        });
      }
    }
    // The body is sent chunked, which is why any copied Content-Length header is removed below.
    requestExt.setChunked(true);
    HttpClientRequest request = requestExt
        .exceptionHandler(cause -> {
          if (options.hasRequestErrorHandler()) {
            // The options' lock allows the request error handler to run at most once for these
            // options; later errors are only logged.
            if (!options.getLock().getAndSet(true)) {
              options.getRequestErrorHandler().handle(matchThrowable(cause, options.isSkipErrorMatch()));
            } else {
              LOGGER.warn("exceptionHandler is running, ignored error: {}", cause.getCause() == null ? cause.getMessage() : cause.getCause().getMessage());
            }
          }
        });
    request
        .headers().addAll(options.getHeaders())
        .remove("Content-Length");
    // Runs after the caller's headers are copied, so a subclass can add to them or override them.
    requestHeadersHandler(options, request.headers());
    request.handler(response -> {
      // Response-side failures go only to the response error handler and never trigger the
      // next-address retry.
      response.exceptionHandler(cause -> {
        // 超时或远端异常返回
        if (options.hasResponseErrorHandler()) {
          options.getResponseErrorHandler().handle(matchThrowable(cause, options.isSkipErrorMatch()));
        }
      }).bodyHandler(buffer -> {
        // Any fully received body marks the address healthy, whatever the status code; a custom
        // response handler then takes over from commonBodyHandler.
        clientAddressCacheManager.notifyHealthy(clientAddress);
        if (options.hasResponseHandler()) {
          options.getResponseHandler().accept(response, buffer);
          return;
        }
        commonBodyHandler(options, response, buffer);
      });
    });
    // 但不能小于0，设置请求过程的超时时间
    if (getClientProperties().getReadTimeout() > 0) {
      // The timeout is set only when it is positive; zero or a negative value leaves the request
      // without one.
      request.setTimeout(getClientProperties().getReadTimeout());
    }
    if (options.hasBody()) {
      // Defaults to JSON only when the caller gave no Content-Type.
      if (!request.headers().contains("Content-Type")) {
        request.putHeader("Content-Type", "application/json");
      }
      request.end(options.getBody());
    } else {
      request.end();
    }
  }

  protected void requestHeadersHandler(ClientRequestOptions options, MultiMap headers) {
  }

  protected void commonBodyHandler(ClientRequestOptions options, HttpClientResponse response, Buffer buffer) {
    // On success, the body and the response headers go to the body-header handler, with
    // Content-Length removed from the headers first. On failure, a ResponseFailException carries
    // the status code and the body text, if there is any.
    if (HttpUtil.succeeded(response.statusCode())) {
      // success
      if (options.hasBodyHeaderHandler()) {
        options.getBodyHeaderHandler().accept(buffer, response.headers().remove("Content-Length"));
      }
    } else {
      if (options.hasErrorHandler()) {
        Handler<ResponseFailException> errorHandler = options.getErrorHandler();
        Throwable cause;
        if (buffer != null && buffer.length() > 0) {
          cause = new ResponseFailException(buffer.toString(), response.statusCode());
        } else {
          // The cast picks the constructor overload for an empty body.
          cause = new ResponseFailException((ResponseFailException) null, response.statusCode());
        }
        errorHandler.handle(matchThrowable(cause, options.isSkipErrorMatch()));
      } else {
        LOGGER.warn("request {} for client {} is missing error handler", options.getUrl(),
                this.getClass().getSimpleName());
      }
    }
  }

  /**
   * Hook called by eventAware on a successful status; it does nothing by default.
   */
  protected void onSuccess() {
  }

  /**
   * Hook called by eventAware for a failing status or a request exception.
   */
  protected void onException(Throwable cause) {
  }

  /**
   * REQUEST stores a tracker under x-metric-tracker, and RESPONSE and EXCEPTION read it back to
   * complete it, so REQUEST must come first for the same context.
   */
  private BiConsumer<HttpRequestContext, HttpRequestContext.Event> eventAware = (ctx, event) -> {

    switch (event) {
      case REQUEST:
        ClientTracker<HttpClientResponse> tracker = metricMarker.start(ctx);
        ctx.set("x-metric-tracker", tracker);
        break;
      case RESPONSE:
        if (HttpUtil.succeeded(ctx.getResponse().statusCode())) {
          LOGGER.debug("handle response from {} success", ctx.getRequest().absoluteURI());
          onSuccess();
        } else {
          LOGGER.debug("handle response from {} cause an exception", ctx.getRequest().absoluteURI());
          onException(new ResponseFailException(ctx.getResponse().statusMessage(), ctx.getResponse().statusCode()));
        }
        tracker = (ClientTracker<HttpClientResponse>) ctx.get("x-metric-tracker");
        tracker.complete(ctx.getResponse(), null);
        break;
      case EXCEPTION:
        onException(ctx.getCause());

        tracker = (ClientTracker<HttpClientResponse>) ctx.get("x-metric-tracker");
        tracker.complete(null, ctx.getCause());
        break;
      default:
    }

  };

  private CseHttpClient client(HttpClientOptions options) {
    // A null context means the caller is not on a Vert.x thread.
    Context context = Vertx.currentContext();
    if (context == null) {
      // 默认就是空池
      if (clientPool.size() == 0) {
        LOGGER.info("Client pool is empty, create a new client!");
        // Outside Vert.x, the first client is keyed by a context obtained from getOrCreateContext.
        clientPool.put(vertx.getOrCreateContext(), new CseHttpClient(vertx.createHttpClient(options)));
      }
      // The counter wraps to negative after Integer.MAX_VALUE. For example, with a pool of 3,
      // Integer.MIN_VALUE % 3 gives -2, and adding the pool size turns that into index 1.
      // The index is taken from one snapshot of the pool, which other threads may shrink meanwhile.
      CseHttpClient[] clients = clientPool.values().toArray(new CseHttpClient[0]);
      int idx = nextIndex.incrementAndGet() % clients.length;
      if (idx < 0) {
        idx = clients.length + idx;
      }
      LOGGER.info("From not vertx thread, round choose one from pool size! poolSize: {}, index: {}", clients.length, idx);
      return clients[idx];
    }
    // 如果是vertx线程发送的话，就一个context一个client
    // 异常次数过多时移除并关闭该context对应的client
    context.exceptionHandler(cause -> {
      // 前提是异常发生的次数大于最大允许值 3
      if (unHandledTimes.incrementAndGet() > TIMES_TO_BREAK) {
        // reset unhandled exception times
        unHandledTimes.set(0);
        CseHttpClient client = clientPool.remove(context);
        if (client != null) {
          LOGGER.info("unhandled exception. remove httpClient {}", client);
          client.close();
        }
      }
    });
    // Options are used only when this context has no client yet.
    return clientPool.computeIfAbsent(context, k -> {
      LOGGER.info("Create a new httpClient {}:{}, {}",
          options.getDefaultHost(), options.getDefaultPort(), context.toString());
      return new CseHttpClient(vertx.createHttpClient(options));
    });
  }

  @Override
  public void freshClient(String ip) {
    // Rewrites the shared default host with the DNS result for the given IP; this happens only
    // when host resolution is enabled.
    if (isHostResolvable()) {
      getHttpClientOptions().setDefaultHost(
          DNSResoleUtil.host2ClusterIP(ip));
    }
    // Removes and closes every pooled client, so the next request on each context builds a new
    // client from the current options.
    Iterator<Map.Entry<Context, CseHttpClient>> it = clientPool.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Context, CseHttpClient> entry = it.next();
      CseHttpClient client = entry.getValue();
      LOGGER.info("remove httpClient {}", entry.getKey());
      it.remove();
      client.close();
    }
  }

  @Override
  public String getHost() {
    // Reads the current default host, which freshClient may have replaced.
    return getHttpClientOptions().getDefaultHost();
  }
}
