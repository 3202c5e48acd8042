/*
 * Records per-route HTTP request counts, failures and latency in the Prometheus default registry,
 * and on each collect turns every registered metric family into maps keyed by metric name, then
 * label string. start is called per request and returns a callback that, given the final status,
 * counts failures, stops the latency timer and logs slow or unsuccessful requests. collect reads
 * all families, clears the three request metrics so the next collect covers only new traffic, then
 * adds throughput and success-rate maps and stores the result for getLastMetrics.
 * afterPropertiesSet must run before start or collect, because it creates and registers the
 * metrics they use.
 */
package cse.common.metric.prometheus;

import cse.common.https.HttpUtil;
import cse.common.metric.Tracker;
import cse.common.metric.sla.LabelManager;
import cse.common.metric.sla.SLAMetricMarker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Summary;
import io.vertx.ext.web.RoutingContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MetricMarkerPrometheus implements SLAMetricMarker, InitializingBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(MetricMarkerPrometheus.class);

  private static final long TRACE_MIN_COST = 100;

  private static final int FULL_SUCCESS_RATE = 100;

  private static final String TOTAL_LABEL = "total";

  /**
   * Divisor that turns each period's request count into http_tps; defaults to 30.
   */
  @Value("${cse.server.metric.interval:30}")
  private long interval;

  private Counter reqCount;

  private Summary reqDuration;

  private Counter failCount;

  /**
   * Null until the first collect; each collect replaces it with a new map rather than merging.
   */
  private Map<String, Map<String, Double>> lastMetrics;

  @Override
  public Tracker start(RoutingContext context) {
    String url = context.normalisedPath();
    String method = context.request().method().name();

    String key = LabelManager.label(url, method);
    reqCount.labels(key).inc();

    final Summary.Timer timer = reqDuration.labels(key).startTimer();
    return status -> {
      if (!HttpUtil.succeeded(status) && status != 401) {
        failCount.labels(key).inc();
      }

      // observeDuration() gives seconds; the threshold and the log are in milliseconds.
      double cost = timer.observeDuration() * 1000;
      // Example: a successful request taking 150 ms is logged, one taking 40 ms is not, and any
      // unsuccessful status is logged whatever its cost.
      if (cost > TRACE_MIN_COST || !HttpUtil.succeeded(status)) {
        LOGGER.info("{} {}. status: {}, cost: {}ms", method, url, status, cost);
      }
    };
  }

  @Override
  public Map<String, Map<String, Double>> getLastMetrics() {
    return lastMetrics;
  }

  @Override
  public Map<String, Map<String, Double>> collect() {
    Map<String, Map<String, Double>> metrics = new HashMap<>();
    Enumeration<Collector.MetricFamilySamples> samples = CollectorRegistry.defaultRegistry.metricFamilySamples();
    while (samples.hasMoreElements()) {
      Collector.MetricFamilySamples metricSamples = samples.nextElement();
      Map<String, Double> summary = new HashMap<>();
      switch (metricSamples.type) {
        case COUNTER: {
          Map<String, Double> counter = metricSamples.samples.stream()
              .collect(Collectors.groupingBy(this::label, Collectors.summingDouble(sample -> sample.value)));
          // The total entry is added only when there are at least two labels; for example, labels
          // with 3 and 5 give total 8.
          if (counter.size() > 1) {
            counter.put(TOTAL_LABEL, counter.values().stream().collect(Collectors.summingDouble(d -> d)));
          }
          metrics.put(metricSamples.name, counter);
        }
          break;
        case GAUGE: {
          Map<String, Double> gauge = metricSamples.samples.stream()
              .collect(Collectors.groupingBy(this::label, Collectors.averagingDouble(sample -> sample.value)));
          // Each label holds the average of its samples, but the total is the sum of those
          // averages.
          if (gauge.size() > 1) {
            gauge.put(TOTAL_LABEL, gauge.values().stream().collect(Collectors.summingDouble(d -> d)));
          }
          metrics.put(metricSamples.name, gauge);
        }
          break;
        case SUMMARY: {
          // Samples are grouped by label, then by the part of the sample name after the family
          // name, so a sample named with the suffix "_count" lands under "count".
          Map<String, Map<String, Double>> data = metricSamples.samples.stream()
              .collect(Collectors.groupingBy(this::label,
                  Collectors.groupingBy(sample -> sample.name.replace(metricSamples.name + "_", ""),
                      Collectors.summingDouble(sample -> sample.value))));
          double totalCount = 0;
          double totalSum = 0;
          for (Map.Entry<String, Map<String, Double>> item : data.entrySet()) {
            double count = item.getValue().getOrDefault("count", 0D);
            // Labels with zero count are skipped to avoid dividing by zero; the total is a
            // count-weighted mean, e.g. counts 2 and 2 with sums 0.4 and 1.2 give 0.1, 0.3 and
            // total 0.2.
            if (count > 0) {
              double sum = item.getValue().getOrDefault("sum", 0D);
              totalCount += count;
              totalSum += sum;
              summary.put(item.getKey(), sum / count);
            }
          }
          if (summary.size() > 1) {
            summary.put(TOTAL_LABEL, totalCount > 0 ? totalSum / totalCount : 0D);
          }
          metrics.put(metricSamples.name, summary);
        }
          break;
        default:
      }
    }
    // Clearing after reading makes the next collect report only requests from the new period.
    clear();

    additional(metrics);

    lastMetrics = metrics;
    return metrics;
  }

  private void additional(Map<String, Map<String, Double>> metrics) {
    Map<String, Double> tps = new HashMap<>();
    // Both request and failure maps must be present in metrics, since neither lookup is checked
    // before use.
    Map<String, Double> reqTotalMap = metrics.get("http_request_total");
    // Example: 60 requests in a period with interval 30 give 2.0.
    reqTotalMap.forEach((k, v) -> tps.put(k, v / interval));
    metrics.put("http_tps", tps);

    Map<String, Double> rate = new HashMap<>();
    metrics.get("http_failure_total").forEach((k, v) -> {
      // A failure of a request counted before the last reset still counts as a request here.
      double total = Math.max(reqTotalMap.getOrDefault(k, 0D), v);
      // Only labels that have failures get a rate; e.g. 10 requests and 2 failures give 80.0.
      rate.put(k, (total - v) * FULL_SUCCESS_RATE / total);
    });
    metrics.put("http_successRate", rate);
  }

  /**
   * With the single keylabel this is just its value; a family without labels yields an empty
   * string.
   */
  private String label(Collector.MetricFamilySamples.Sample sample) {
    // label values containing "|" are not escaped
    return String.join("|", sample.labelValues);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The "http" subsystem prefixes each name, producing the http_request_total and
    // http_failure_total keys that additional looks up.
    reqCount = Counter.build("request_total", "Counter of requests received")
        .subsystem("http")
        .labelNames("keylabel")
        .register();

    failCount = Counter.build("failure_total", "Counter of failure requests")
        .subsystem("http")
        .labelNames("keylabel")
        .register();

    reqDuration = Summary.build("request_durations_seconds", "HTTP request latency.")
        .subsystem("http")
        .labelNames("keylabel")
        .register();

    new JvmCollector().register();
  }

  @Override
  public void clear() {
    // Removes every labelled child, so counts restart from nothing rather than from zero per
    // label.
    reqCount.clear();
    failCount.clear();
    reqDuration.clear();
  }
}
