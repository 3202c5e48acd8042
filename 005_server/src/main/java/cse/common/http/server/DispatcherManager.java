/*
 * Builds each router's chain in a fixed order: first a metric tracker, then body buffering, then
 * token authentication, and finally every Dispatcher bean's own routes. Because routes are matched
 * in the order they are added, every request is measured and authenticated before any dispatcher's
 * handler runs.
 */
package cse.common.http.server;

import cse.common.auth.TokenHandler;
import cse.common.metric.Tracker;
import cse.common.metric.sla.SLAMetricMarker;

import io.vertx.core.Context;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fills a router: the request metric, the body, authentication, then every dispatcher's routes.
 */
@Component
public class DispatcherManager {

  @Autowired
  private SLAMetricMarker metricMarker;

  @Autowired
  private TokenHandler tokenHandler;

  /**
   * When no Dispatcher bean exists, the field keeps this empty list and the router gets only the
   * shared handlers.
   */
  @Autowired(required = false)
  private List<Dispatcher> dispatchers = new ArrayList<>();

  public void initDispatcher(Context context, Router router) {
    router.route().handler(ctx -> {
      Tracker tracker = metricMarker.start(ctx);
      // The tracker ends when the response body is written, so the recorded status is the final
      // one whatever handler answered.
      ctx.addBodyEndHandler(v -> tracker.complete(ctx.response().getStatusCode()));
      ctx.next();
    });
    // Must come before the dispatchers, whose handlers read ctx.getBody().
    router.route().handler(BodyHandler.create());
    router.route().handler(tokenHandler);
    dispatchers.forEach(dispatcher -> dispatcher.init(router));
  }
}
