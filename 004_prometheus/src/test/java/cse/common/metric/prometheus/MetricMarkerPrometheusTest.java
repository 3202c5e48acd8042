/*
 * Starts MetricMarkerPrometheus in Spring with a metric interval of 2, behind a Vert.x router
 * whose path gives the status to answer. It checks counts, failures, latency, slow-request
 * logging, and the snapshot that collect() takes and resets. Some tests call collect() first to
 * drop counts left by earlier tests, because the marker is shared across the class.
 */
package cse.common.metric.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import cse.common.metric.Tracker;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class MetricMarkerPrometheusTest {

  private static final Vertx VERTX = Vertx.vertx();

  private static AnnotationConfigApplicationContext spring;

  private static MetricMarkerPrometheus marker;

  private static int port;

  @BeforeClass
  public static void start() throws Exception {
    spring = new AnnotationConfigApplicationContext();
    // addFirst puts this value ahead of any other source of the property.
    spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
        Collections.singletonMap("cse.server.metric.interval", "2")));
    spring.register(MetricMarkerPrometheus.class);
    spring.refresh();
    marker = spring.getBean(MetricMarkerPrometheus.class);

    Router router = Router.router(VERTX);
    router.route().handler(ctx -> {
      // The tracker starts before the delay, so the recorded duration includes it.
      Tracker tracker = marker.start(ctx);
      // The path after the slash is the status: "/503" answers 503.
      int status = Integer.parseInt(ctx.request().path().substring(1));
      // A query string stretches the delay from 1 ms to 300 ms to make the request slow.
      VERTX.setTimer(ctx.request().query() == null ? 1 : 300, t -> {
        // complete() runs before end(), so the metric is recorded before the caller gets its
        // answer and a collect() right after the call sees it.
        tracker.complete(status);
        ctx.response().setStatusCode(status).end();
      });
    });
    CompletableFuture<HttpServer> listening = new CompletableFuture<>();
    VERTX.createHttpServer().requestHandler(router::accept)
        .listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
    port = listening.get(10, TimeUnit.SECONDS).actualPort();
  }

  @AfterClass
  public static void stop() {
    spring.close();
    VERTX.close();
  }

  private static void call(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    // getResponseCode() blocks until the answer arrives, so the calls run one after another.
    connection.getResponseCode();
    connection.disconnect();
  }

  @Test
  public void trackedRequestsAreCountedWithLatencyAndFailures() throws Exception {
    marker.collect();
    call("/200");
    call("/200");
    call("/500");
    call("/401");
    Map<String, Map<String, Double>> metrics = marker.collect();

    Map<String, Double> requests = metrics.get("http_request_total");
    assertEquals(2.0, requests.get("GET /200"), 0);
    // "total" adds up all four calls across labels.
    assertEquals(4.0, requests.get("total"), 0);
    // The 500 is a failure while the 401 is absent, so only that server error is expected in the
    // failures.
    assertEquals(Collections.singletonMap("GET /500", 1.0), metrics.get("http_failure_total"));
    assertTrue(metrics.get("http_request_durations_seconds").get("GET /200") > 0);
  }

  @Test
  public void slowRequestsAreLoggedInMilliseconds() throws Exception {
    ListAppender<ILoggingEvent> logged = new ListAppender<>();
    logged.start();
    ((Logger) LoggerFactory.getLogger(MetricMarkerPrometheus.class)).addAppender(logged);
    call("/200");
    call("/200?slow");
    // Only the 300 ms call is expected to be logged, not the 1 ms one.
    assertEquals(1, logged.list.size());
    String message = logged.list.get(0).getFormattedMessage();
    // The cost must be 300 to 999 ms with a fraction, in line with the 300 ms delay.
    assertTrue(message, message.matches("GET /200. status: 200, cost: [3-9]\\d\\d\\.\\d+ms"));
  }

  @Test
  public void collectSnapshotsRatesAndStartsAgain() throws Exception {
    marker.collect();
    call("/200");
    call("/200");
    call("/503");
    Map<String, Map<String, Double>> metrics = marker.collect();

    // Two calls divided by the configured interval of 2 give 1.0.
    assertEquals(1.0, metrics.get("http_tps").get("GET /200"), 0);
    // A label with its only call failing gives a success rate of 0.
    assertEquals(0.0, metrics.get("http_successRate").get("GET /503"), 0);
    assertTrue(metrics.get("jvm_memory_pool_bytes_used").size() > 1);
    assertTrue(metrics.get("jvm_threads_current").values().iterator().next() > 0);
    // collect() keeps its result as the last snapshot.
    assertSame(metrics, marker.getLastMetrics());

    Map<String, Map<String, Double>> next = marker.collect();
    // The counters start again from zero after a collect, so an immediate second collect yields
    // empty maps.
    assertTrue(next.get("http_request_total").isEmpty());
    assertTrue(next.get("http_tps").isEmpty());
  }
}
