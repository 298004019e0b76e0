/*
 * Keeps one static Prometheus histogram, registered at class load, for records query editor
 * evaluation latency by rqeScenario. logRqeEvalTime converts milliseconds to seconds and observes
 * into the scenario's child series.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordsQueryEditorPrometheusMetrics {
    // Latency buckets in seconds for records query editor evaluation
    private static final double[] rqeMetricsBuckets = new double[]{
            0.015,0.040,0.125,0.250,0.500,1
    };

    // Publish metric to Prometheus
    private static final Histogram rqeHistogram = Histogram.build()
            .namespace("appian")
            .subsystem("sysrule")
            .name("rqe_latency_seconds")
            .help("Histogram for records query editor evaluation metrics")
            .buckets(rqeMetricsBuckets)
            .labelNames("rqeScenario")
            .register();

    private RecordsQueryEditorPrometheusMetrics() {}

    /**
     * For example, 100 ms becomes 0.1 s, which counts from the 0.125 bucket up. Exactly one
     * rqeScenario value must be passed.
     */
    public static void logRqeEvalTime(final long responseTimeInMs, String ... labels) {
        rqeHistogram.labels(labels)
                .observe((double) responseTimeInMs / 1000);
    }
}
