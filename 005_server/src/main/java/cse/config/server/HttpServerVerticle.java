/*
 * Starts an HTTP server from its deployment config. The ServerProperties under "server-config"
 * become the listen options, and the Router under "http-router" handles requests. A catch-all
 * route answers 404 for requests that no earlier route ended. Both values are cast straight from
 * config, so the deployer must put those exact object types there.
 */
package cse.config.server;

import cse.common.http.server.HttpServerOptionFactory;
import cse.common.http.server.ServerProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.Router;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerVerticle extends AbstractVerticle {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerVerticle.class);

  private static final int STATUSCODE_404 = 404;

  @Override
  public void start(Future<Void> startFuture) throws Exception {
    // Throws ClassCastException if the value under this key is not a ServerProperties object.
    ServerProperties serverPro = (ServerProperties) config().getValue("server-config");
    HttpServerOptions options = HttpServerOptionFactory.buildOptions(serverPro);

    Router router = (Router) config().getValue("http-router");

    HttpServer server = vertx.createHttpServer(options);

    // vertx-web tries routes in the order they were added. Because this one is added last, it sees
    // only requests that the earlier routes did not end or passed on.
    router.route().handler(routingContext -> {
      HttpServerResponse response = routingContext.response();
      response.setStatusCode(STATUSCODE_404);
      response.setStatusMessage("No match request routes");
      response.putHeader("content-type", "text/plain");
      // Write to the response and end it
      response.end("No match request routes!");
    });

    server.requestHandler(router::accept).exceptionHandler(e -> {
      LOGGER.error("Exception error!", e);
    }).listen(ar -> {
      if (ar.failed()) {
        LOGGER.error("config center listen fail", ar.cause());
        // Failing the start future makes the deployment of this verticle fail.
        startFuture.fail(ar.cause());
        return;
      }
      LOGGER.info("config center listen on {}:{}", options.getHost(), ar.result().actualPort());
      startFuture.complete();
    });
  }
}
