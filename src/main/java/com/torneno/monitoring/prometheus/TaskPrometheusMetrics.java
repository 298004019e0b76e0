/*
 * Tracks task queries with a duration histogram and two counters, all static and registered with
 * the default registry when the class loads. startTaskQuery begins timing and returns a small
 * wrapper, so callers record the elapsed time with observeDuration without handling the library's
 * timer type. The counters are bumped separately through the two record methods.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class TaskPrometheusMetrics {
  /**
   * Seconds; a 0.3 s query first counts in the 0.5 bucket, and anything over 1 s lands only in the
   * implicit +Inf bucket.
   */
  private static final double[] TASK_RESPONSE_TIME_BUCKETS = new double[] {0.05, 0.1, 0.5, 1};

  private static final String APPIAN_NAMESPACE = "appian";

  private static final String TASK_SUBSYSTEM = "task";

  private static final Histogram taskQueryResponseTimes = Histogram.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(TASK_SUBSYSTEM)
      .name("query_duration_seconds")
      .buckets(TASK_RESPONSE_TIME_BUCKETS)
      .help("Task query duration in seconds")
      .register();

  private TaskPrometheusMetrics() {
  }

  private static final Counter taskCounter = Counter.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(TASK_SUBSYSTEM)
      .name("total_count")
      .help("Task query paged results count" + OldMetricsHandlerUtil.provideRenameSuffix(
          APPIAN_NAMESPACE, TASK_SUBSYSTEM, "total_count"))
      .register();

  private static final Counter taskThrowableCounter = Counter.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(TASK_SUBSYSTEM)
      .name("error_count")
      .help("Task query exception and error count" + OldMetricsHandlerUtil.provideRenameSuffix(
          APPIAN_NAMESPACE, TASK_SUBSYSTEM, "error_count"))
      .register();

  public static class Timer {
    private final Histogram.Timer promTimer;

    /**
     * Package-private, so outside code obtains a Timer only from startTaskQuery.
     */
    Timer(Histogram.Timer promTimer) {
      this.promTimer = promTimer;
    }

    public void observeDuration() {
      promTimer.observeDuration();
    }
  }

  public static Timer startTaskQuery() {
    return new Timer(taskQueryResponseTimes.startTimer());
  }

  public static void recordTaskCount() {
    taskCounter.inc();
  }

  public static void recordTaskThrowableCount() {
    taskThrowableCounter.inc();
  }
}
