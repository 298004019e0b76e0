/*
 * Keeps one static Prometheus histogram, registered at class load, for recordGridField evaluation
 * latency by gridType. Its bounds double from 1 to 32 seconds, and logRecordGridFieldEvalTime
 * converts milliseconds to seconds before observing.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordGridFieldPrometheusMetrics {

  // Latency buckets in seconds for recordGridField evaluation
  private static final double[] recordGridFieldMetricsBuckets = new double[] { 1.0, 2.0, 4.0, 8.0, 16.0, 32.0 };

  // Publish metric to Prometheus
  private static final Histogram recordGridFieldHistogram = Histogram.build()
      .namespace("appian")
      .subsystem("sysrule")
      .name("record_grid_field_latency_seconds")
      .help("Histogram for recordGridField evaluation metrics")
      .buckets(recordGridFieldMetricsBuckets)
      .labelNames("gridType")
      .register();

  private RecordGridFieldPrometheusMetrics() {}

  /**
   * For example, 20000 ms becomes 20 s, which counts from the 32.0 bucket up. Anything over 32 s
   * lands only in +Inf.
   */
  public static void logRecordGridFieldEvalTime(final long responseTimeInMs, String ... labels) {
    recordGridFieldHistogram.labels(labels)
        .observe((double) responseTimeInMs / 1000);
  }
}
