/*
 * Keeps per-cache Prometheus metrics labeled by a caller-chosen cache type and an implementation
 * name, covering operation counters, content gauges, entry sizes and memory-shrink timings.
 * Counters are split into an always-collected core set and a remainder collected only when the
 * caller passes shouldCollectFullMetrics, so each recording method takes that flag and drops the
 * sample when it does not apply. initializeMetrics publishes zero-valued series for a cache before
 * any traffic, and enableFullMetrics does the same for the remaining counters when full collection
 * is switched on later. All metrics are static and registered once at class load.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.Summary;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CachePrometheusMetrics {
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String CACHE_SERVICE_SUBSYSTEM = "cache_service";

  /**
   * Implementation label values; each constant's metricName is its lowercased name, such as
   * "redis".
   */
  public enum Impl {
    LIRS, REDIS, DB;

    private final String impl;

    Impl() {
      impl = this.name().toLowerCase();
    }

    public String metricName() {
      return this.impl;
    }
  };

  /**
   * Each constant backs one counter named after its lowercased name plus "_count", so
   * PUT_WITH_EVICT becomes appian_cache_service_put_with_evict_count.
   */
  public enum CounterType {
    GET, MISS, PUT, REMOVE, CLEAR, BACKING_MISS, PUT_WITH_EVICT, EXPIRED_EVICT, EVICT;

    private final String metricName;

    CounterType() {
      metricName = this.name().toLowerCase();
    }

    public String metricName() {
      return this.metricName;
    }
  }

  /**
   * Counters recorded whatever the full-metrics flag says.
   */
  private static final Set<CounterType> alwaysCollect = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList(CounterType.GET, CounterType.MISS, CounterType.PUT, CounterType.REMOVE,
          CounterType.CLEAR)));
  /**
   * Derived as the complement of alwaysCollect, so any new CounterType becomes full-only unless it
   * is also added there; with the current constants this is BACKING_MISS, PUT_WITH_EVICT,
   * EXPIRED_EVICT and EVICT.
   */
  private static final Set<CounterType> enableToCollect;

  static {
    HashSet<CounterType> fullOnly = new HashSet<>();
    for(CounterType ct : CounterType.values()) {
      if(!alwaysCollect.contains(ct)) {
        fullOnly.add(ct);
      }
    }
    enableToCollect = Collections.unmodifiableSet(fullOnly);
  }

  /**
   * Holds one counter for every CounterType, so get never returns null for a real constant.
   */
  private static final Map<CounterType, Counter> COUNTER_MAP;

  static {
    Map<CounterType, Counter> map = new EnumMap<>(CounterType.class);
    for(CounterType ct : CounterType.values()) {
      String metricName = ct.metricName() + "_count";

      // Label values are always passed as type then impl, matching the labelNames order here.
      Counter counter = Counter.build().namespace(APPIAN_NAMESPACE)
          .subsystem(CACHE_SERVICE_SUBSYSTEM).name(metricName)
          .help("Counter for cache service " + ct.metricName + " metric" + OldMetricsHandlerUtil
              .provideRenameSuffixForAppianNamespace(CACHE_SERVICE_SUBSYSTEM, metricName))
          .labelNames("type", "impl").register();
      map.put(ct, counter);
    }

    COUNTER_MAP = Collections.unmodifiableMap(map);
  }

  /**
   * The full name is spelled out by hand here, giving appian_cache_service_contents_gauge, the
   * same shape the namespace and subsystem builders produce.
   */
  private static final Gauge cacheContentsGauge = Gauge.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_contents_gauge")
      .help("Cache contents quantity gauge").labelNames("type", "impl").register();

  private static final Gauge cacheContentsSizeGauge = Gauge.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_contents_size_gauge")
      .help("Cache contents size gauge").labelNames("type", "impl").register();

  private static final Gauge cacheMaxSizeGauge = Gauge.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_max_size_gauge")
      .help("Cache max size gauge").labelNames("type", "impl").register();

  /**
   * Sizes in bytes: a 5000-byte entry falls in the 10000 bucket, and anything over 100000 only in
   * +Inf.
   */
  private static final Histogram entrySizeHistogram = Histogram.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_entry_size_bytes")
      .help("Entry Size Histogram").labelNames("type", "impl")
      .buckets(new double[]{ 1000, 10000, 100000 }).register();

  /**
   * No quantiles are configured, so these summaries expose only a count and a sum of the
   * millisecond values observed.
   */
  private static final Summary shrinkLockTimeSummary = Summary.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_shrink_lock_millis")
      .help("Amount of time the memory shrinker takes to obtain a locks").labelNames("type", "impl")
      .register();
  private static final Summary shrinkValidateTimeSummary = Summary.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_shrink_validate_millis")
      .help("Amount of time the memory shrinker takes to validate the cache pointers")
      .labelNames("type", "impl").register();
  private static final Summary shrinkTraverseTimeSummary = Summary.build()
      .name(APPIAN_NAMESPACE + "_" + CACHE_SERVICE_SUBSYSTEM + "_shrink_traverse_millis")
      .help("Amount of time the memory shrinker actually spends traversing entries")
      .labelNames("type", "impl").register();

  private CachePrometheusMetrics() {}

  /**
   * inc(0) creates each labeled child at zero, so the series show up in scrapes before the first
   * real event; without full metrics only the five core counters are created. A maxCacheMemory of
   * zero or less leaves the max-size gauge unset.
   */
  public static void initializeMetrics(String type, Impl impl, int maxCacheMemory,
      boolean shouldCollectFullMetrics) {
    COUNTER_MAP.entrySet().stream()
        .filter(c -> shouldCollectFullMetrics || alwaysCollect.contains(c.getKey())).forEach(c -> {
          c.getValue().labels(type, impl.metricName()).inc(0);
        });
    if(maxCacheMemory > 0) {
      setMaxBytesGauge(type, impl, maxCacheMemory);
    }
  }

  /**
   * Creates zero-valued series only for the full-only counters, since initializeMetrics already
   * created the core ones for this type and impl.
   */
  public static void enableFullMetrics(String type, Impl impl) {
    COUNTER_MAP.entrySet().stream().filter(c -> enableToCollect.contains(c.getKey())).forEach(c -> {
      c.getValue().labels(type, impl.metricName()).inc(0);
    });
  }

  /**
   * With the flag false, a full-only type is dropped: EVICT is ignored while GET still counts.
   */
  public static void incrementCounter(CounterType counterType, String type, Impl impl,
      boolean shouldCollectFullMetrics) {
    if(shouldCollectFullMetrics || alwaysCollect.contains(counterType)) {
      COUNTER_MAP.get(counterType).labels(type, impl.metricName()).inc();
    }
  }

  public static void setContentsGauge(String type, Impl impl, long value) {
    cacheContentsGauge.labels(type, impl.metricName()).set(value);
  }

  public static void setContentsSizeGauge(String type, Impl impl, long value) {
    cacheContentsSizeGauge.labels(type, impl.metricName()).set(value);
  }

  /**
   * Receives the int maxCacheMemory widened to long; the gauge stores it as a double.
   */
  private static void setMaxBytesGauge(String type, Impl impl, long value) {
    cacheMaxSizeGauge.labels(type, impl.metricName()).set(value);
  }

  /**
   * Counter values are doubles and longValue truncates them. Calling labels creates the child if
   * absent, so reading an unseen type and impl returns 0 and leaves a zero series behind.
   */
  public static long getCounterValue(CounterType counterType, String type, Impl impl) {
    return Double.valueOf(COUNTER_MAP.get(counterType).labels(type, impl.metricName()).get()).longValue();
  }

  public static long getContentsGauge(String type, Impl impl) {
    return Double.valueOf(cacheContentsGauge.labels(type, impl.metricName()).get()).longValue();
  }

  public static long getContentsSizeGauge(String type, Impl impl) {
    return Double.valueOf(cacheContentsSizeGauge.labels(type, impl.metricName()).get()).longValue();
  }

  /**
   * Entry sizes are only recorded when full metrics are on.
   */
  public static void observeEntrySize(String type, Impl impl, double size,
      boolean shouldCollectFullMetrics) {
    if(shouldCollectFullMetrics) {
      entrySizeHistogram.labels(type, impl.metricName()).observe(size);
    }
  }

  /**
   * shrinkMillis feeds the traverse summary; all three values are dropped together when the flag
   * is false.
   */
  public static void observeShrinkageTimes(String type, Impl impl, long lockMillis,
      long validateMillis, long shrinkMillis, boolean shouldCollectFullMetrics) {
    if(shouldCollectFullMetrics) {
      shrinkLockTimeSummary.labels(type, impl.metricName()).observe(lockMillis);
      shrinkValidateTimeSummary.labels(type, impl.metricName()).observe(validateMillis);
      shrinkTraverseTimeSummary.labels(type, impl.metricName()).observe(shrinkMillis);
    }
  }
}
