/*
 * Keeps one static Prometheus histogram, registered when the class loads, for record action field
 * evaluation latency in seconds. logRecordActionFieldEvalTime converts a millisecond duration and
 * observes it into the child picked by its label values.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordActionFieldPrometheusMetrics {

  // Latency buckets in seconds for record action field evaluation
  private static final double[] recordActionFieldMetricsBuckets = new double[] {
      0.025, 0.050, 0.075, 0.100, 0.250, 0.500, 0.750, 1.0, 2.5, 5.0
  };

  // Publish metric to Prometheus
  private static final Histogram recordActionFieldHistogram = Histogram.build()
      .namespace("appian")
      .subsystem("sysrule")
      .name("record_action_field_latency_seconds")
      .help("Histogram for recordActionField evaluation metric")
      .buckets(recordActionFieldMetricsBuckets)
      .register();

  private RecordActionFieldPrometheusMetrics() {}

  /**
   * For example, 250 ms becomes 0.25 s, which counts in the 0.250 bucket and every higher one.
   */
  public static void logRecordActionFieldEvalTime(final long responseTimeInMs, String ... labels) {
    recordActionFieldHistogram.labels(labels)
        .observe((double) responseTimeInMs / 1000);
  }
}
