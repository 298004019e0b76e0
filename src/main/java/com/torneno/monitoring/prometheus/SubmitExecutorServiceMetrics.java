/*
 * Publishes an executor's current and maximum thread counts as two shared Prometheus gauges, with
 * each instance writing only to the child series selected by the label it was built with.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Gauge;

public class SubmitExecutorServiceMetrics {
  /**
   * Static, so the gauges are registered once however many instances exist; instances built with
   * the same label overwrite one another's values.
   */
  private final static Gauge ACTIVE_THREADS_GAUGE = Gauge.build()
      .name("appian_executor_service_thread_active_count")
      .help("Number of threads that are actively scheduling tasks for SubmitExecutorService")
      .labelNames("type")
      .register();

  private final static Gauge MAX_THREADS_GAUGE = Gauge.build()
      .name("appian_executor_service_thread_max_count")
      .help("Maximum allowed number of threads for SubmitExecutorService")
      .labelNames("type")
      .register();

  private final String submitExecutorServiceMetricLabel;

  public SubmitExecutorServiceMetrics(String submitExecutorServiceMetricLabel) {
    this.submitExecutorServiceMetricLabel = submitExecutorServiceMetricLabel;
  }

  public void setActiveThreads(int currentSize) {
    ACTIVE_THREADS_GAUGE.labels(submitExecutorServiceMetricLabel).set(currentSize);
  }

  public void setMaxThreads(int maximumSize) {
    MAX_THREADS_GAUGE.labels(submitExecutorServiceMetricLabel).set(maximumSize);
  }
}
