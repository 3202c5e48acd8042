/*
 * Starts the program for a test class. It picks free ports, starts the IAM, IAM proxy and alarm
 * servers on ports the system chooses, and passes all of them as command-line settings to
 * ConfigCenterApplication.main. start then polls /healthz until the API port accepts connections.
 * call sends one request to that API port and returns "status body"; the static ports are shared
 * by the test classes.
 */
package cse.config.server;

import cse.stubs.IamStub;
import cse.stubs.OcStub;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins and then the program through its main, with the shipped settings and free
 * ports; etcd is the one .ci/run starts.
 */
final class Program {

  /**
   * Tests call the API on this address, while start and HealthDownTest poll 127.0.0.1.
   */
  static final String HOST = "127.0.0.2";

  static int port;

  static int freshPort;

  static int iamPort;

  private Program() {
  }

  static void start(String... settings) throws Exception {
    Vertx vertx = Vertx.vertx();
    // Chosen before startup so that the tests know where to connect.
    port = freePort();
    freshPort = freePort();
    // Port 0 lets the system choose, and actualPort reads the choice back.
    iamPort = await(IamStub.start(vertx, "127.0.0.1", 0)).actualPort();
    List<String> args = new ArrayList<>(Arrays.asList("--cse.server.port=" + port,
        "--cse.server.fresh-port=" + freshPort, "--iam.port=" + iamPort,
        "--iamproxy.port=" + await(IamStub.startProxy(vertx, "127.0.0.1", 0)).actualPort(),
        "--alarm.port=" + await(OcStub.start(vertx, "127.0.0.1", 0)).actualPort()));
    // Extra settings such as HealthDownTest's --etcd.port come after the defaults.
    args.addAll(Arrays.asList(settings));
    ConfigCenterApplication.main(args.toArray(new String[0]));
    // Up to 100 tries, 100 ms apart, or about 10 s. Only a connection failure retries, so any HTTP
    // status, even 500, counts as started, which HealthDownTest needs. If every try fails, start
    // returns without an error.
    for (int i = 0; i < 100; i++) {
      try {
        call("127.0.0.1", "GET", "/healthz", null);
        return;
      } catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static <T> T await(Future<T> future) throws Exception {
    CompletableFuture<T> done = new CompletableFuture<>();
    future.setHandler(ar -> done.complete(ar.result()));
    // Waits at most 10 s and then throws TimeoutException.
    return done.get(10, TimeUnit.SECONDS);
  }

  /**
   * The status and body of the answer, as "status body"; headers as name, value pairs.
   */
  static String call(String host, String method, String path, String body, String... headers) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port + path).openConnection();
    connection.setRequestMethod(method);
    // Headers come as name and value pairs, so their count must be even.
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    // A status of 400 or more has its body in the error stream, which can be null; the answer then
    // has an empty body, as in "500 ".
    java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }
}
