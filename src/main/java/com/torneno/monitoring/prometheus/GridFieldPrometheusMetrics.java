/*
 * Records grid field evaluation latency in seconds in an unlabeled Prometheus histogram with
 * buckets from 0.5 s to 8 s.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class GridFieldPrometheusMetrics {
  private static final double[] gridFieldMetricsBuckets = {0.5, 1.0, 2, 4, 8};

  private static final Histogram gridFieldHistogram =
      Histogram.build()
          .namespace("appian")
          .subsystem("sysrule")
          .name("grid_field_latency_seconds_experimental")
          .help("Histogram for gridField with evaluation metric")
          .buckets(gridFieldMetricsBuckets)
          .register();

  private GridFieldPrometheusMetrics() {
  }

  /**
   * Milliseconds become seconds: 1500 ms observes 1.5 and is counted in the 2 bucket.
   */
  public static void logGridFieldEvalTime(long responseTimeInMs, String... labels) {
    gridFieldHistogram.labels(labels).observe(((double) responseTimeInMs) / 1000);
  }

}
