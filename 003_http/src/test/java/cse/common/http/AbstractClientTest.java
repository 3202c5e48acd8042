/*
 * Runs a TestClient against a local Vert.x server on a free port inside a Spring context. It
 * checks body and error delivery, failover from a refused address to a standby, reordering of
 * unhealthy endpoints, connection renewal after freshClient, and ClientAddress parsing. start()
 * points the shared properties at the server before refreshing Spring, so the beans are built with
 * the port already set. Each request test waits at most ten seconds on a future that the request's
 * handlers complete.
 */
package cse.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cse.common.http.options.ClientAddress;
import cse.common.http.options.ClientAddressCacheManager;
import cse.common.http.options.ClientRequestOptions;
import cse.common.http.options.OptionsBuilder;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AbstractClientTest {

  public static class TestClient extends AbstractClient {
    /**
     * Static, so start() can fill it before Spring creates the client bean that reads it.
     */
    static final ClientProperties PROPERTIES = new ClientProperties();

    @Override
    public ClientProperties getClientProperties() {
      return PROPERTIES;
    }
  }

  private static AnnotationConfigApplicationContext spring;

  private static HttpServer server;

  /**
   * Counts connections the server sees closed, which lets freshClientClosesPooledClients observe
   * that open connections were dropped.
   */
  private static final AtomicInteger CLOSED = new AtomicInteger();

  private static TestClient client;

  @BeforeClass
  public static void start() throws Exception {
    Vertx vertx = Vertx.vertx();
    CompletableFuture<HttpServer> listening = new CompletableFuture<>();
    // /ok echoes the Host header, so a test can tell which address served it; any other path gets
    // 404 with the body "missing".
    vertx.createHttpServer().connectionHandler(c -> c.closeHandler(v -> CLOSED.incrementAndGet()))
        .requestHandler(req -> {
          if ("/ok".equals(req.path())) {
            req.response().end("hello " + req.host());
          } else {
            req.response().setStatusCode(404).end("missing");
          }
        }).listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
    server = listening.get(10, TimeUnit.SECONDS);
    TestClient.PROPERTIES.setHost("127.0.0.1");
    TestClient.PROPERTIES.setPort(server.actualPort());
    spring = new AnnotationConfigApplicationContext();
    // Registers this Vertx instance as a bean for the other beans to use.
    spring.registerBean(Vertx.class, () -> vertx);
    spring.register(ClientMetricLogger.class, ClientAddressCacheManager.class, TestClient.class);
    spring.refresh();
    client = spring.getBean(TestClient.class);
  }

  @AfterClass
  public static void stop() {
    spring.close();
  }

  /**
   * Sends a body (as a String) or a ResponseFailException into one future; the caller casts
   * according to what it expects.
   */
  private static CompletableFuture<Object> send(OptionsBuilder builder) {
    CompletableFuture<Object> result = new CompletableFuture<>();
    client.request(builder.bodyHandler(body -> result.complete(body.toString()))
        .errorHandler(result::complete).build());
    return result;
  }

  @Test
  public void bodyReachesBodyHandlerWithDefaultHostAndPort() throws Exception {
    ClientRequestOptions options = ClientRequestOptions.builder().url("/ok").build();
    CompletableFuture<Object> result = new CompletableFuture<>();
    client.request(ClientRequestOptions.builder().from(options)
        .bodyHandler(body -> result.complete(body.toString())).build());
    assertEquals("hello 127.0.0.1:" + server.actualPort(), result.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void errorStatusReachesErrorHandler() throws Exception {
    ResponseFailException error = (ResponseFailException) send(ClientRequestOptions.builder().url("/nothing"))
        .get(10, TimeUnit.SECONDS);
    assertEquals(404, error.getStatusCode());
    // The response body becomes the message of the exception's cause.
    assertEquals("missing", error.getCause().getMessage());
  }

  @Test
  public void refusedAddressFailsOverToStandbyAndSortsLast() throws Exception {
    int closedPort;
    // Binding port 0 and closing the socket at once yields a port almost surely unused, so the
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String refused = "127.0.0.1:" + closedPort + "/ok";
    Object body = send(ClientRequestOptions.builder().url(refused)
        .standby("localhost:" + server.actualPort())).get(10, TimeUnit.SECONDS);
    assertEquals("hello localhost:" + server.actualPort(), body);

    // Port 1 is never contacted, because sorting only compares endpoint keys.
    ClientAddress good = ClientAddress.create("localhost:1/ok");
    LinkedList<ClientAddress> addresses = new LinkedList<>(Arrays.asList(ClientAddress.create(refused), good));
    spring.getBean(ClientAddressCacheManager.class).sort(addresses);
    // The refused endpoint is expected to be cached as unhealthy by the failover above, so the
    // stable sort moves it behind good.
    assertEquals(good, addresses.getFirst());
  }

  @Test
  public void freshClientClosesPooledClients() throws Exception {
    send(ClientRequestOptions.builder().url("/ok")).get(10, TimeUnit.SECONDS);
    int closed = CLOSED.get();
    client.freshClient("127.0.0.1");
    // Polls up to 100 times at 50 ms intervals, about five seconds, for a server-side close.
    for (int i = 0; i < 100 && CLOSED.get() == closed; i++) {
      Thread.sleep(50);
    }
    assertTrue(CLOSED.get() > closed);
    // A request after the renewal must still succeed.
    assertEquals("hello 127.0.0.1:" + server.actualPort(),
        send(ClientRequestOptions.builder().url("/ok")).get(10, TimeUnit.SECONDS));
  }

  @Test
  public void addressCreateAndCompletion() {
    // An empty string parses to null.
    assertNull(ClientAddress.create(""));
    ClientAddress full = ClientAddress.create("example.test:8080/a/b?x=1");
    assertEquals("example.test", full.getHost());
    assertEquals(Integer.valueOf(8080), full.getPort());
    assertEquals("/a/b?x=1", full.getUrl());
    assertTrue(full.isCompleted());
    // Percent escapes in the path and query are kept as written, not decoded.
    assertEquals("/a%2Fb%20c?x=1%262", ClientAddress.create("example.test/a%2Fb%20c?x=1%262").getUrl());

    ClientAddress path = ClientAddress.create("/a");
    // A bare path has no host or port and is not complete.
    assertTrue(!ClientAddress.hasHost(path) && !ClientAddress.hasPort(path) && !path.isCompleted());
    // valueFrom fills the missing host and port and keeps the path: "other:9" and "/a" give
    // "other:9/a".
    path.valueFrom(ClientAddress.create("other:9"));
    assertEquals("other:9/a", path.toString());
  }
}
