package com.torneno.monitoring.prometheus;

import static com.torneno.monitoring.prometheus.Samples.raw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.monitoring.prometheus.CachePrometheusMetrics.CounterType;
import com.torneno.monitoring.prometheus.CachePrometheusMetrics.Impl;

import org.junit.jupiter.api.Test;

class CachePrometheusMetricsTest {

  private static final String GET = "appian_cache_service_get_count_total";
  private static final String EVICT = "appian_cache_service_evict_count_total";
  private static final String MAX = "appian_cache_service_max_size_gauge";

  @Test
  void initializesAndCountsPerFullMetricsSetting() {
    CachePrometheusMetrics.initializeMetrics("basic", Impl.LIRS, 0, false);
    CachePrometheusMetrics.initializeMetrics("full", Impl.REDIS, 2048, true);

    assertEquals(0.0, raw(GET, "type", "basic", "impl", "lirs"));
    assertNull(raw(EVICT, "type", "basic", "impl", "lirs"));
    assertNull(raw(MAX, "type", "basic", "impl", "lirs"));
    assertEquals(0.0, raw(GET, "type", "full", "impl", "redis"));
    assertEquals(0.0, raw(EVICT, "type", "full", "impl", "redis"));
    assertEquals(2048.0, raw(MAX, "type", "full", "impl", "redis"));

    CachePrometheusMetrics.incrementCounter(CounterType.EVICT, "basic", Impl.LIRS, false);
    assertNull(raw(EVICT, "type", "basic", "impl", "lirs"));
    CachePrometheusMetrics.enableFullMetrics("basic", Impl.LIRS);
    assertEquals(0.0, raw(EVICT, "type", "basic", "impl", "lirs"));

    CachePrometheusMetrics.incrementCounter(CounterType.GET, "basic", Impl.LIRS, false);
    CachePrometheusMetrics.incrementCounter(CounterType.EVICT, "full", Impl.REDIS, true);
    assertEquals(1, CachePrometheusMetrics.getCounterValue(CounterType.GET, "basic", Impl.LIRS));
    assertEquals(1, CachePrometheusMetrics.getCounterValue(CounterType.EVICT, "full", Impl.REDIS));
  }

  @Test
  void setsGaugesAndTimesOnlyWithFullMetrics() {
    CachePrometheusMetrics.setContentsGauge("gauges", Impl.DB, 12);
    CachePrometheusMetrics.setContentsSizeGauge("gauges", Impl.DB, 4096);
    assertEquals(12, CachePrometheusMetrics.getContentsGauge("gauges", Impl.DB));
    assertEquals(4096, CachePrometheusMetrics.getContentsSizeGauge("gauges", Impl.DB));

    CachePrometheusMetrics.observeEntrySize("gauges", Impl.DB, 5000, false);
    CachePrometheusMetrics.observeShrinkageTimes("gauges", Impl.DB, 1, 2, 3, false);
    assertNull(raw("appian_cache_service_entry_size_bytes_count", "type", "gauges", "impl", "db"));
    assertNull(raw("appian_cache_service_shrink_lock_millis_count", "type", "gauges", "impl", "db"));

    CachePrometheusMetrics.observeEntrySize("gauges", Impl.DB, 5000, true);
    CachePrometheusMetrics.observeShrinkageTimes("gauges", Impl.DB, 1, 2, 3, true);
    assertEquals(0.0, raw("appian_cache_service_entry_size_bytes_bucket", "type", "gauges", "impl", "db", "le", "1000.0"));
    assertEquals(1.0, raw("appian_cache_service_entry_size_bytes_bucket", "type", "gauges", "impl", "db", "le", "10000.0"));
    assertEquals(1.0, raw("appian_cache_service_shrink_lock_millis_sum", "type", "gauges", "impl", "db"));
    assertEquals(2.0, raw("appian_cache_service_shrink_validate_millis_sum", "type", "gauges", "impl", "db"));
    assertNotNull(raw("appian_cache_service_shrink_traverse_millis_count", "type", "gauges", "impl", "db"));
  }
}
