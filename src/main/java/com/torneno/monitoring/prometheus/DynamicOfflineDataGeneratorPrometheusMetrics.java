/*
 * Records how long dynamic offline data generation takes, in a Prometheus histogram labeled by
 * scenario, with buckets from 0.1 s to 16 s.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class DynamicOfflineDataGeneratorPrometheusMetrics {
  private static final double[] dynamicOfflineDataGeneratorMetricsBuckets =
      {0.1, 0.5, 2, 8, 16};

  private static final Histogram dynamicOfflineDataGeneratorHistogram =
      Histogram.build()
          .namespace("appian")
          .name("dynamic_offline_data_gen_latency_seconds")
          .help("Histogram for dynamic offline data generation metrics")
          .buckets(dynamicOfflineDataGeneratorMetricsBuckets)
          .labelNames("scenario")
          .register();

  private DynamicOfflineDataGeneratorPrometheusMetrics() {
  }

  /**
   * Milliseconds become seconds: 3000 ms observes 3.0 and is counted in the 8 bucket. Pass exactly
   * one label value, the scenario.
   */
  public static void logDynamicOfflineDataGenerationTime(long responseTimeInMs, String... labels) {
    dynamicOfflineDataGeneratorHistogram.labels(labels).observe(((double) responseTimeInMs) / 1000);
  }

}
