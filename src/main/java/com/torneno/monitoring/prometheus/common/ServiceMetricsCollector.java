package com.torneno.monitoring.prometheus.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.SimpleCollector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for subsystem metric groups: each build method registers with the default Prometheus
 * registry and also tracks the metric here so that clear and collect can reach it.
 */
public abstract class ServiceMetricsCollector {

    public static final String APPIAN_NAMESPACE = "appian";
    public static final String IGNORE_CREATED_SAMPLE = "_created";
    /**
     * Shared zero-length array so the overloads without labels build unlabelled metrics.
     */
    private final static String[] emptyLabels = new String[0];

    private final List<SimpleCollector> metrics = Lists.newArrayList();
    /**
     * Keyed by the full name namespace_subsystem_name; a later metric with the same key replaces
     * the earlier entry, but both stay in the metrics list.
     */
    private final Map<String, SimpleCollector> nameToMetric = new HashMap<>();

    private final String namespace;
    private final String subsystem;

    public ServiceMetricsCollector(String subsystem) {
      this(APPIAN_NAMESPACE, subsystem);
    }

    public ServiceMetricsCollector(String namespace, String subsystem) {
        this.namespace = namespace;
        this.subsystem = subsystem;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getSubsystem() {
        return this.subsystem;
    }

    /**
     * The "Old" variants append the rename suffix from OldMetricsHandlerUtil to the help text; the
     * name itself is left unchanged.
     */
    public Counter buildCounterOld(String name, String help) {
      return buildCounter(name, help + OldMetricsHandlerUtil.provideRenameSuffix(namespace, subsystem, name), emptyLabels);
    }

    public Counter buildCounterOld(String name, String help, String... labelNames) {
      return buildCounter(name, help + OldMetricsHandlerUtil.provideRenameSuffix(namespace, subsystem, name), labelNames);
    }

    public Counter buildCounter(String name, String help) {
        return buildCounter(name, help, emptyLabels);
    }

    public Counter buildCounter(String name, String help, String... labelNames) {
        Counter counter = Counter.build(name, help)
            .namespace(namespace)
            .subsystem(subsystem)
            .labelNames(labelNames)
            .register();
        // describe() returns the full namespaced name, which is the key getMetric rebuilds from
        // its short name.
        addMetric(counter.describe().get(0).name, counter);
        return counter;
    }

    /**
     * @deprecated
     * Uses fixed default buckets. Pass bucket sizes to the
     * buildHistogram(...) overload that takes them instead.
     */
    @Deprecated
    public Histogram buildHistogram(String name, String help) {
        return buildHistogram(name, help, emptyLabels);
    }

    /**
     * @deprecated
     * Uses fixed default buckets. Pass bucket sizes to the
     * buildHistogram(...) overload that takes them instead.
     */
    @Deprecated
    public Histogram buildHistogram(String name, String help, String... labelNames) {
        Histogram histogram = Histogram.build(name, help)
            .namespace(namespace)
            .subsystem(subsystem)
            .buckets(.1, .5, 1)
            .labelNames(labelNames)
            .register();
        addMetric(histogram.describe().get(0).name, histogram);
        return histogram;
    }

    /**
     * @param name        The name of the metric <em>not including its namespace</em>.
     * @param help        A short, single line description of the metric.
     * @param bucketSizes The upper bounds of the buckets that observed values are counted into.
     * @param labelNames  The labels for the metric. This provides the ability to differentiate metrics in Prometheus
     * based on a set of labels (names or values).
     * @return The registered Histogram.
     */
    public Histogram buildHistogram(String name, String help, double[] bucketSizes, String... labelNames) {
        Histogram histogram = Histogram.build(name, help)
            .namespace(this.getNamespace())
            .subsystem(this.getSubsystem())
            .buckets(bucketSizes)
            .labelNames(labelNames)
            .register();
        addMetric(histogram.describe().get(0).name, histogram);
        return histogram;
    }

    /**
     * Histogram that uses exponential buckets.
     *
     * @param name        The name of the metric not including its namespace
     * @param help        A short, single line description of the metric
     * @param start       The upper bound of the first bucket
     * @param factor      The factor by which each subsequent bucket is multiplied by
     * @param count       The number of buckets
     * @param labelNames  The label names of the metric
     * @return The registered Histogram.
     */
    public Histogram buildHistogramExponentialBuckets(String name, String help, double start, double factor, int count, String... labelNames) {
        // For example, start 0.01, factor 2 and count 4 give bounds of 0.01, 0.02, 0.04 and 0.08.
        Histogram histogram = Histogram.build(name, help)
            .namespace(this.getNamespace())
            .subsystem(this.getSubsystem())
            .exponentialBuckets(start, factor, count)
            .labelNames(labelNames)
            .register();
        addMetric(histogram.describe().get(0).name, histogram);
        return histogram;
    }

    public Gauge buildGauge(String name, String help) {
        return buildGauge(name, help, emptyLabels);
    }

    public Gauge buildGauge(String name, String help, String... labelNames) {
        Gauge gauge = Gauge.build(name, help)
            .namespace(namespace)
            .subsystem(subsystem)
            .labelNames(labelNames)
            .register();
        addMetric(gauge.describe().get(0).name, gauge);
        return gauge;
    }

    /**
     * Resets the values of every tracked metric, including each labelled child, while they stay
     * registered.
     */
    public synchronized void clear() {
        metrics.forEach(SimpleCollector::clear);
    }

    /**
     * Takes the short name; returns null if no metric was built under this collector's namespace
     * and subsystem.
     */
    public SimpleCollector getMetric(String metricName) {
        return nameToMetric.get(this.namespace + "_" + this.subsystem + "_" + metricName);
    }

    /**
     * Builds a flat snapshot with one entry per sample, skipping the "_created" timestamp samples
     * that are not counts or values.
     */
    public synchronized Map<String, Double> collect() {
        Map<String, Double> collectedMetrics = Maps.newLinkedHashMap();
        nameToMetric.forEach((name,collector) -> {
            // Uses only the first family each collector returns; get() throws if a collector
            // returns none.
            collector.collect().stream().findFirst().get().samples.forEach(metric -> {
                if (!metric.name.endsWith(IGNORE_CREATED_SAMPLE)) {
                    // Keyed by the sample name and its label values, so each histogram bucket,
                    // count and sum sample and each labelled child has its own entry.
                    collectedMetrics.put(metric.name + "_" + metric.labelValues, metric.value);
                }
            });
        });
        return collectedMetrics;
    }

    /**
     * Synchronized so that registration does not race with clear and collect on the shared list
     * and map.
     */
    protected synchronized void addMetric(String metricName, SimpleCollector metric) {
        metrics.add(metric);
        nameToMetric.put(metricName, metric);
    }


}
