package cse.common.metric.sla;

import cse.common.metric.Tracker;

import io.vertx.ext.web.RoutingContext;

import java.util.Map;

/**
 * Tracks the server's requests and snapshots their metrics per label.
 */
public interface SLAMetricMarker {

  Tracker start(RoutingContext context);

  Map<String, Map<String, Double>> getLastMetrics();

  Map<String, Map<String, Double>> collect();

  void clear();
}
