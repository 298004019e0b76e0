/*
 * Records action query latency, action counts and action errors as Prometheus metrics held in
 * static fields that are registered when the class loads. Callers start a timing with
 * startActionQuery and call observeDuration on the returned Timer once the query ends, while the
 * two counters are bumped independently through their record methods.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class ActionPrometheusMetrics {
  /**
   * Upper bounds in seconds: a 1.5 s query lands in the 2 bucket, and anything over 5 s only in
   * the implicit +Inf bucket.
   */
  private static final double[] ACTION_RESPONSE_TIME_BUCKETS = {0.5, 1, 2, 5};
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String ACTION_SUBSYSTEM = "action";

  /**
   * The builder joins namespace, subsystem and name with underscores, giving
   * appian_action_query_duration_seconds.
   */
  private static final Histogram actionQueryResponseTimes = Histogram.build().namespace(APPIAN_NAMESPACE).subsystem(ACTION_SUBSYSTEM).name("query_duration_seconds").buckets(ACTION_RESPONSE_TIME_BUCKETS).help("Action query duration in seconds").register();
  private static final Counter actionThrowableCounter = Counter.build().namespace(APPIAN_NAMESPACE).subsystem(ACTION_SUBSYSTEM).name("error_count").help("Action exception and error count" + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, ACTION_SUBSYSTEM, "error_count")).register();
  private static final Counter actionCounter = Counter.build().namespace(APPIAN_NAMESPACE).subsystem(ACTION_SUBSYSTEM).name("total_count").help("Action query paged results count").register();

  private ActionPrometheusMetrics() {}

  public static Timer startActionQuery() {
    return new Timer(actionQueryResponseTimes.startTimer());
  }

  public static void recordActionCount() {
    actionCounter.inc();
  }

  public static void recordActionThrowableCount() {
    actionThrowableCounter.inc();
  }

  /**
   * Exposes only observeDuration, which records the time elapsed since startActionQuery as one
   * histogram sample.
   */
  public static class Timer {
    private final Histogram.Timer promTimer;

    Timer(Histogram.Timer promTimer) {this.promTimer = promTimer;}

    public void observeDuration() {promTimer.observeDuration();}
  }
}
