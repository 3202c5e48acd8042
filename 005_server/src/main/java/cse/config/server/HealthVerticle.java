/*
 * Serves a health endpoint reachable only from the local host. GET /healthz passes the optional
 * "mode" query parameter to the injected checker. It answers with a small JSON body when the
 * checker's future succeeds with true, and with 500 and an empty body otherwise. The start future
 * completes only once the server is listening, so a bind failure fails the deployment.
 */
package cse.config.server;

import cse.common.health.HealthChecker;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.ext.web.Router;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthVerticle extends AbstractVerticle {

  private static final Logger LOGGER = LoggerFactory.getLogger(HealthVerticle.class);

  private int port;

  private HealthChecker healthChecker;

  public HealthVerticle(int port, HealthChecker healthChecker) {
    this.healthChecker = healthChecker;
    this.port = port;
  }

  @Override
  public void start(Future<Void> startFuture) throws Exception {

    HttpServerOptions options = new HttpServerOptions();
    options.setHost("127.0.0.1").setPort(port);

    HttpServer server = vertx.createHttpServer(options);
    Router router = Router.router(vertx);
    router.get("/healthz").handler(context -> {
      String mode = context.request().getParam("mode");
      healthChecker.isHealthy(mode).setHandler(ar -> {
        // A failed check and a check that returns false are handled the same way, and both give
        // 500.
        if (ar.succeeded() && ar.result()) {
          context.response().putHeader("Content-Type", "application/json;charset=utf-8")
              .end("{\"info\":\"health server\", \"status\": \"UP\"}");
        } else {
          LOGGER.error("health check fail");
          context.response().setStatusCode(HttpResponseStatus.INTERNAL_SERVER_ERROR.code()).end();
        }
      });
    });

    server.requestHandler(router::accept).listen(ar -> {
      if (ar.failed()) {
        LOGGER.error("health server listen fail", ar.cause());
        startFuture.fail(ar.cause());
        return;
      }
      // actualPort is the port actually bound, which differs from the configured one when the
      // configured port is 0.
      LOGGER.info("health server listen on {}:{}", options.getHost(), ar.result().actualPort());
      startFuture.complete();
    });
  }
}
