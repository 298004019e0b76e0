/*
 * Keeps one static Prometheus histogram, registered when the class loads, for record grid layout
 * evaluation latency in seconds. Its bounds double from 0.5 to 8 seconds, and
 * logRecordGridLayoutEvalTime converts milliseconds before observing.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordGridLayoutPrometheusMetrics {

  // Latency buckets in seconds for record grid layout evaluation
  private static final double[] recordGridLayoutMetricsBuckets = new double[] {
      0.5, 1.0, 2.0, 4.0, 8.0
  };

  // Publish metric to Prometheus
  private static final Histogram recordGridLayoutHistogram = Histogram.build()
      .namespace("appian")
      .subsystem("sysrule")
      .name("record_grid_layout_latency_seconds")
      .help("Histogram for recordGridLayoutColumns evaluation metrics")
      .buckets(recordGridLayoutMetricsBuckets)
      .register();

  private RecordGridLayoutPrometheusMetrics() {}

  /**
   * For example, 3000 ms becomes 3.0 s, which is above the 2.0 bound and counts from the 4.0
   * bucket up.
   */
  public static void logRecordGridLayoutEvalTime(final long responseTimeInMs, String ... labels) {
    recordGridLayoutHistogram.labels(labels)
        .observe((double) responseTimeInMs / 1000);
  }
}
