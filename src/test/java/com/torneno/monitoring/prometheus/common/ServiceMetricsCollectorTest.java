/*
 * Exercises a metric group made from an anonymous subclass of ServiceMetricsCollector. Its
 * counter, gauge and histogram get registered under prefixed names and can be found again by their
 * short names. collect() flattens them into one map and clear() resets them. Everything runs in
 * one test, so each later assertion depends on the values recorded at its start.
 */
package com.torneno.monitoring.prometheus.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceMetricsCollectorTest {

  @Test
  void buildsLooksUpCollectsAndClearsAGroup() {
    // The constructor's argument becomes part of every full metric name checked below.
    ServiceMetricsCollector group = new ServiceMetricsCollector("smc_test") {};
    Counter requests = group.buildCounterOld("requests", "Requests", "method");
    Gauge depth = group.buildGauge("depth", "Depth");
    Histogram latency = group.buildHistogram("latency_seconds", "Latency", new double[] {1, 5});
    requests.labels("GET").inc(2);
    requests.labels("PUT").inc();
    depth.set(7);
    latency.observe(3);

    // The counter's help text records the rename: the scraped name gains a _total suffix, and the
    // text gives both the old name and the new one.
    assertTrue(requests.describe().get(0).help.startsWith("Requests (renamed: formerly scraped as "
        + "appian_smc_test_requests, now as appian_smc_test_requests_total"));
    assertSame(latency, group.getMetric("latency_seconds"));
    assertSame(depth, group.getMetric("depth"));
    assertNull(group.getMetric("missing"));

    // Each key is the full metric name, an underscore, then the label values in brackets; a metric
    // without labels ends in _[]. The histogram gives one key per bucket plus +Inf, count and sum,
    // and no _created series. That makes 2 counter + 1 gauge + 5 histogram = 8 entries.
    Map<String, Double> snapshot = group.collect();
    assertEquals(2.0, snapshot.get("appian_smc_test_requests_total_[GET]"));
    assertEquals(1.0, snapshot.get("appian_smc_test_requests_total_[PUT]"));
    assertEquals(7.0, snapshot.get("appian_smc_test_depth_[]"));
    // Buckets are cumulative: the one observation of 3 is above the 1.0 bound and within 5.0, so
    // the buckets read 0, 1 and 1.
    assertEquals(0.0, snapshot.get("appian_smc_test_latency_seconds_bucket_[1.0]"));
    assertEquals(1.0, snapshot.get("appian_smc_test_latency_seconds_bucket_[5.0]"));
    assertEquals(1.0, snapshot.get("appian_smc_test_latency_seconds_bucket_[+Inf]"));
    assertEquals(1.0, snapshot.get("appian_smc_test_latency_seconds_count_[]"));
    assertEquals(3.0, snapshot.get("appian_smc_test_latency_seconds_sum_[]"));
    assertEquals(8, snapshot.size());
    assertFalse(snapshot.keySet().stream().anyMatch(key -> key.contains("_created")));

    // After clear() the gauge and histogram still report zero, but the labelled counter loses its
    // children, so its GET key disappears.
    group.clear();
    Map<String, Double> cleared = group.collect();
    assertEquals(0.0, cleared.get("appian_smc_test_depth_[]"));
    assertEquals(0.0, cleared.get("appian_smc_test_latency_seconds_count_[]"));
    assertNull(cleared.get("appian_smc_test_requests_total_[GET]"));
  }
}
