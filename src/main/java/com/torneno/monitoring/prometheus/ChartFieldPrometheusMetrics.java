/*
 * Records chart field evaluation latencies in a Prometheus histogram labeled by chart field type,
 * with buckets from 30 ms to 2 s.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class ChartFieldPrometheusMetrics {
  private static final double[] chartFieldMetricsBuckets = {0.03, 0.06, 0.125, 0.25, 0.5, 1, 2};

  private static final Histogram chartFieldHistogram =
      Histogram.build()
          .namespace("appian")
          .subsystem("sysrule")
          .name("chart_field_latency_seconds")
          .help("Histogram for chartField evaluation metrics")
          .buckets(chartFieldMetricsBuckets)
          .labelNames("chartFieldType")
          .register();

  private ChartFieldPrometheusMetrics() {
  }

  /**
   * Milliseconds become seconds: 250 ms observes 0.25 and is counted in the 0.25 bucket. Exactly
   * one label value, the chart field type, must be passed.
   */
  public static void logChartFieldEvalTime(long responseTimeInMs, String... labels) {
    chartFieldHistogram.labels(labels).observe(((double) responseTimeInMs) / 1000);
  }

}
