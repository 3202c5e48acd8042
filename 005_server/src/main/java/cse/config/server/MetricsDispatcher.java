/*
 * Serves GET /metrics as JSON of the last request-metric snapshot. The route path is added to
 * TokenAcessMgr's paths, and the tests show it answers without a token. afterPropertiesSet runs
 * once per bean, so a single timer collects metrics for the whole program, while init may add the
 * route to several routers.
 */
package cse.config.server;

import cse.common.auth.TokenAcessMgr;
import cse.common.http.server.Dispatcher;
import cse.common.metric.sla.SLAMetricMarker;

import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.ext.web.Router;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * GET /metrics, without a token: the last snapshot of the request metrics, taken once every
 * cse.server.metric.interval seconds for the whole program.
 */
@Component
public class MetricsDispatcher implements Dispatcher, InitializingBean {

  private static final String PATH = "/metrics";

  @Autowired
  private SLAMetricMarker metricMarker;

  @Autowired
  private Vertx vertx;

  /**
   * In seconds; Vert.x needs the periodic delay to be at least one millisecond, so 0 fails.
   */
  @Value("${cse.server.metric.interval:30}")
  private long interval;

  @Override
  public void afterPropertiesSet() {
    TokenAcessMgr.getPaths().add(PATH);
    vertx.setPeriodic(interval * 1000, id -> metricMarker.collect());
  }

  @Override
  public void init(Router router) {
    router.get(PATH).handler(ctx -> {
      Map<String, Map<String, Double>> metrics = metricMarker.getLastMetrics();
      // Before the first collection there is no snapshot, and an empty object is answered instead.
      ctx.response().putHeader("Content-Type", "application/json;charset=utf-8")
          .end(Json.encode(metrics == null ? Collections.emptyMap() : metrics));
    });
  }
}
