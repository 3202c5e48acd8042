/*
 * On every Spring context refresh, deploys one anonymous HTTP server verticle per available
 * processor. Each instance builds its own router through the dispatcher manager and listens with
 * options built from the server properties. After all instances have started, one HealthVerticle
 * is deployed on the port from those same properties. The reported flag is shared by every
 * instance, so the route table is logged only once.
 */
package cse.config.server;

import cse.common.health.HealthChecker;
import cse.common.http.server.DispatcherManager;
import cse.common.http.server.HttpServerOptionFactory;
import cse.common.http.server.ServerProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.impl.cpu.CpuCoreSensor;
import io.vertx.ext.web.Router;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class HttpServerDeploy implements ApplicationListener<ContextRefreshedEvent> {
  /**
   * Sets the instance count, e.g. 8 processors give 8 server verticles, which Vert.x lets listen
   * on the same port.
   */
  private static final int DEFAULT_INSTANCES = CpuCoreSensor.availableProcessors();

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerDeploy.class);

  @Autowired
  private Vertx vertx;

  @Autowired
  private ServerProperties serverProperties;

  @Autowired
  private HealthChecker healthChecker;

  @Autowired
  private DispatcherManager dispatcherMgr;

  /**
   * Never reset, so the routes are logged only by the first instance that starts, and not again on
   * a later refresh.
   */
  private AtomicBoolean reported = new AtomicBoolean(false);

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    DeploymentOptions deployoptions = new DeploymentOptions();
    deployoptions.setInstances(DEFAULT_INSTANCES);
    vertx.deployVerticle(() -> new AbstractVerticle() {
      @Override
      public void start(Future<Void> startFuture) throws Exception {
        HttpServerOptions options = HttpServerOptionFactory.buildOptions(serverProperties);
        // Each instance gets a fresh router, so the dispatchers register their routes once per
        // instance.
        Router router = Router.router(vertx);
        dispatcherMgr.initDispatcher(context, router);

        // compareAndSet succeeds for exactly one caller across all instances, even when they start
        // on different event loops.
        if (reported.compareAndSet(false, true)) {
          LOGGER.info("routers:\n{}", router.getRoutes().stream().map(r -> r.toString())
              .collect(Collectors.joining("\n")));
        }
        HttpServer server = vertx.createHttpServer(options);
        server.requestHandler(router::accept).exceptionHandler(e -> {
          LOGGER.error("client connection fail", e);
        }).listen(ar -> {
          if (ar.failed()) {
            LOGGER.error("http server listen fail", ar.cause());
            startFuture.fail(ar.cause());
            return;
          }
          LOGGER.info("http server listen on {}:{}", options.getHost(), ar.result().actualPort());
          startFuture.complete();
        });
      }
    }, deployoptions, ar -> {
      if (ar.succeeded()) {
        // Runs only after every HTTP instance has started. setInstances(1) changes the same
        // options object used for the HTTP deployment and returns it.
        vertx.deployVerticle(() -> new HealthVerticle(serverProperties.getPort(), healthChecker),
            deployoptions.setInstances(1));
      }

      // When this fails, the health server is never deployed.
      if (!ar.succeeded()) {
        LOGGER.error("http server deploy fail", ar.cause());
      }
    });
  }
}
