/*
 * Records three timings of urt metric handling in histograms registered once at class load:
 * serialization, deserialization and persistence preparation. Each observe method takes a
 * whole-number time, divides it by 1000 and records the result as seconds.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class UrtPrometheusMetrics {

  /**
   * Shared by the serialization and deserialization histograms.
   */
  private static final double[] urtMetricsBuckets = new double[] {0.1, 0.5, 1.0, 2.0};
  /**
   * Finer low bounds than the shared buckets above, starting at 0.01 s, so short preparation times
   * still spread across buckets.
   */
  private static final double[] urtMetricPersistencePreparationBuckets = new double[] {0.01, 0.05, 0.1, 0.5, 1.0, 2.0,
      3.0};

  private static final String APPIAN_APPSERVER_NAMESPACE = "appian_appserver";

  private static final String URT_SUBSYSTEM = "urt";

  private static final Histogram serializationHistogram = Histogram.build()
      .namespace(APPIAN_APPSERVER_NAMESPACE)
      .subsystem(URT_SUBSYSTEM)
      .name("serialization_seconds")
      .help("Histogram for serialization of urt metrics")
      .buckets(urtMetricsBuckets)
      .register();

  private static final Histogram deserializationHistogram = Histogram.build()
      .namespace(APPIAN_APPSERVER_NAMESPACE)
      .subsystem(URT_SUBSYSTEM)
      .name("deserialization_seconds")
      .help("Histogram for deserialization of urt metrics")
      .buckets(urtMetricsBuckets)
      .register();

  private static final Histogram urtMetricPersistencePreparationHistogram = Histogram.build()
      .namespace(APPIAN_APPSERVER_NAMESPACE)
      .subsystem(URT_SUBSYSTEM)
      .name("persistence_preparation_seconds")
      .help("Preparation time to persist urt metric in case of slow evaluations.")
      .buckets(urtMetricPersistencePreparationBuckets)
      .register();

  private UrtPrometheusMetrics() {

  }

  public static void observeSerializationTime(long totalSerializationTime) {
    // The 1_000.0 divisor forces floating division: 250 becomes 0.25 and first counts in the 0.5
    // bucket, whereas 250 / 1000 in integer math would be 0.
    serializationHistogram.observe(totalSerializationTime / 1_000.0);
  }

  public static void observeDeserializationTime(long totalDeserializationTime) {
    deserializationHistogram.observe(totalDeserializationTime / 1_000.0);
  }

  public static void observePersistencePreparationTime(long persistencePreparationTime) {
    urtMetricPersistencePreparationHistogram.observe(persistencePreparationTime / 1_000.0);
  }

}
