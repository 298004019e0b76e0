/*
 * Keeps one static Prometheus histogram, registered at class load, for phq evaluation latency
 * split by a phqPage label. logPHQEvalMs converts milliseconds to seconds and observes into the
 * child chosen by the label value.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class ProcessHQPrometheusMetrics {
    // Latency buckets in seconds, from 1 to 6 seconds.
    private static final double[] phqMetricsBucketsSeconds = new double[] { 1, 3, 6 };
    private static final Histogram phqHistogram = Histogram.build()
            .namespace("appian")
            .subsystem("sysrule")
            .name("phq_latency_seconds_experimental")
            .help("Histogram for phq with evaluation metric")
            .buckets(phqMetricsBucketsSeconds)
            .labelNames("phqPage")
            .register();

    private ProcessHQPrometheusMetrics() {}

    /**
     * One label value is needed to match the single label name. For example, 4000 ms becomes 4.0
     * s, which counts in the 6 bucket.
     */
    public static void logPHQEvalMs(final long responseTimeInMs, String ... labels) {
        phqHistogram.labels(labels)
                .observe((double) responseTimeInMs / 1000);
    }
}
