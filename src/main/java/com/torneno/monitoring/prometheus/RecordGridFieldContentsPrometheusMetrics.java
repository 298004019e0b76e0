/*
 * Keeps one static Prometheus histogram, registered at class load, for recordGridField contents
 * evaluation latency, split by a gridType label. logRecordGridFieldContentsEvalTime converts
 * milliseconds to seconds and observes into the gridType child.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordGridFieldContentsPrometheusMetrics {

  // Latency buckets in seconds for recordGridField contents evaluation
  private static final double[] recordGridFieldContentsMetricsBuckets = new double[] {
      0.1, 0.25, 0.5, 1.0, 2.0, 3.0
  };

  // Publish metric to Prometheus
  private static final Histogram recordGridFieldContentsHistogram = Histogram.build()
      .namespace("appian")
      .subsystem("sysrule")
      .name("record_grid_field_contents_latency_seconds")
      .help("Histogram for recordGridField contents evaluation metrics")
      .buckets(recordGridFieldContentsMetricsBuckets)
      .labelNames("gridType")
      .register();

  private RecordGridFieldContentsPrometheusMetrics() {}

  /**
   * For example, 1200 ms becomes 1.2 s, which is above the 1.0 bound and counts from the 2.0
   * bucket up. One gridType value must be given.
   */
  public static void logRecordGridFieldContentsEvalTime(final long responseTimeInMs, String ... labels) {
    recordGridFieldContentsHistogram.labels(labels)
        .observe((double) responseTimeInMs / 1000);
  }
}
