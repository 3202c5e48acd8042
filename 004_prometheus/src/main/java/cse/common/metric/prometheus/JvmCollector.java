/*
 * A Prometheus collector that joins the samples of the hotspot memory-pool and thread exports into
 * one list, memory first, reading them afresh on each collect.
 */
package cse.common.metric.prometheus;

import io.prometheus.client.Collector;
import io.prometheus.client.hotspot.MemoryPoolsExports;
import io.prometheus.client.hotspot.ThreadExports;

import java.util.ArrayList;
import java.util.List;

/**
 * The JVM's memory and thread gauges.
 */
public class JvmCollector extends Collector {

  private final MemoryPoolsExports memory = new MemoryPoolsExports();

  private final ThreadExports threads = new ThreadExports();

  @Override
  public List<MetricFamilySamples> collect() {
    List<MetricFamilySamples> samples = new ArrayList<>(memory.collect());
    samples.addAll(threads.collect());
    return samples;
  }
}
