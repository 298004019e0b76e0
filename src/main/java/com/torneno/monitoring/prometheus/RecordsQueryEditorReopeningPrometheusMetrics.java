/*
 * Keeps one static Prometheus histogram, registered when the class loads, for records query editor
 * reopen latency by rqeScenario. Its exported name differs from the plain editor histogram, so the
 * two can share a label name without clashing.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class RecordsQueryEditorReopeningPrometheusMetrics {
    // Latency buckets in seconds for reopening the records query editor
    private static final double[] rqeReopenMetricsBuckets = new double[]{
            0.25, 0.5, 1, 2, 4, 8
    };

    // Publish metric to Prometheus
    private static final Histogram rqeReopenHistogram = Histogram.build()
            .namespace("appian")
            .subsystem("sysrule")
            .name("rqe_reopen_latency_seconds")
            .help("Histogram for reopening records query editor evaluation metrics")
            .buckets(rqeReopenMetricsBuckets)
            .labelNames("rqeScenario")
            .register();

    private RecordsQueryEditorReopeningPrometheusMetrics() {}

    /**
     * For example, 2000 ms becomes 2.0 s. Bounds are inclusive, so that value counts in the 2
     * bucket and above.
     */
    public static void logRqeEvalTime(final long responseTimeInMs, String ... labels) {
        rqeReopenHistogram.labels(labels)
                .observe((double) responseTimeInMs / 1000);
    }
}
