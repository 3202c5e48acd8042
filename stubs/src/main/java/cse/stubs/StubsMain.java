/*
 * Starts the stand-ins of the servers that cannot be had here (IAM, the IAM proxy, OC) on the ports
 * of stubs.properties; a system property of the same name overrides each setting.
 */
package cse.stubs;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class StubsMain {

  private StubsMain() {
  }

  public static void main(String[] args) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = StubsMain.class.getResourceAsStream("/stubs.properties")) {
      settings.load(in);
    }
    settings.putAll(System.getProperties());
    String host = settings.getProperty("stubs.host");
    Vertx vertx = Vertx.vertx();
    report("IAM", IamStub.start(vertx, host, Integer.parseInt(settings.getProperty("iam.port"))));
    report("IAM proxy", IamStub.startProxy(vertx, host, Integer.parseInt(settings.getProperty("iamproxy.port"))));
    report("OC", OcStub.start(vertx, host, Integer.parseInt(settings.getProperty("oc.port"))));
  }

  private static void report(String name, Future<HttpServer> server) {
    server.setHandler(ar -> {
      if (ar.failed()) {
        ar.cause().printStackTrace();
        System.exit(1);
      }
      System.out.println(name + " stand-in listens on port " + ar.result().actualPort());
    });
  }
}
