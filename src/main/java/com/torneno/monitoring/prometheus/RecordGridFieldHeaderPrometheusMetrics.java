/*
 * Keeps one static Prometheus histogram, registered when the class loads, for recordGridField
 * header evaluation latency by gridType. logRecordGridFieldHeaderEvalTime converts milliseconds to
 * seconds before observing.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordGridFieldHeaderPrometheusMetrics {

  // Latency buckets in seconds for recordGridField header evaluation
  private static final double[] recordGridFieldHeaderMetricsBuckets = new double[] { 0.1, 0.25, 0.5, 1.0, 2.0, 3.0 };

  // Publish metric to Prometheus
  private static final Histogram recordGridFieldHeaderHistogram = Histogram.build()
      .namespace("appian")
      .subsystem("sysrule")
      .name("record_grid_field_header_latency_seconds")
      .help("Histogram for recordGridField header evaluation metrics")
      .buckets(recordGridFieldHeaderMetricsBuckets)
      .labelNames("gridType")
      .register();

  private RecordGridFieldHeaderPrometheusMetrics() {}

  /**
   * For example, 50 ms becomes 0.05 s, which is below the lowest 0.1 bound and so is counted in
   * every bucket. One gridType value is required.
   */
  public static void logRecordGridFieldHeaderEvalTime(final long responseTimeInMs, String ... labels) {
    recordGridFieldHeaderHistogram.labels(labels)
        .observe((double) responseTimeInMs / 1000);
  }
}
