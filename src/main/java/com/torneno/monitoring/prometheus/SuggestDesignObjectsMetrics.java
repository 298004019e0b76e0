/*
 * Times process-model object searches in one histogram registered at class load; callers get a
 * running timer and must call observeDuration on it for a sample, in seconds, to be recorded.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Histogram;

public final class SuggestDesignObjectsMetrics {

  private static final double[] RESPONSE_TIME_BUCKETS = new double[] {0.1, .5, 1, 5, 10};

  private static final Histogram objectSearchResponseTime = Histogram.build()
      .namespace("appian")
      .subsystem("process_model")
      .name("object_search_response_time_seconds")
      .buckets(RESPONSE_TIME_BUCKETS)
      .help("Process model object search response time in seconds")
      .register();

  private SuggestDesignObjectsMetrics() {}

  public static Histogram.Timer getObjectSearchResponseTimer() {
    return objectSearchResponseTime.startTimer();
  }
}
