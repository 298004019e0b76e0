/*
 * Records timing histograms and outcome counters for integration calls in the Prometheus default
 * registry, all under the appian namespace and integration subsystem, so a full name reads like
 * appian_integration_total_duration_seconds. Callers pass durations in milliseconds to the log
 * methods, which convert them to seconds before observing, and call one increment method per
 * outcome. Every metric is built and registered once during class initialization through the two
 * private builders, so the static methods need no setup call.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class IntegrationPrometheusMetrics {
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String INTEGRATION_SUBSYSTEM = "integration";

  // Buckets are in seconds
  private static final double[] INTEGRATION_RESPONSE_TIME_BUCKETS = { 0.1d, 2d, 10d };
  /**
   * Upper bounds in seconds. The library adds a +Inf bucket on top, so a 3 second prepare lands
   * only in +Inf.
   */
  private static final double[] INTEGRATION_PREPARE_TIME_BUCKETS = { 0.025d, 0.5d, 2.5d };
  private static final double[] INTEGRATION_EXECUTE_TIME_BUCKETS = { 0.1d, 2d, 10d };
  private static final double[] INTEGRATION_TRANSFORM_TIME_BUCKETS = { 0.025d, 0.5d, 2.5d };

  /**
   * The bucket arrays must stay declared above these fields. They are not compile-time constants
   * and static fields initialize in textual order, so a histogram built first would be handed a
   * null array.
   */
  private static final Histogram integrationResponseTimes = createHistogram(
      "total_duration_seconds", INTEGRATION_RESPONSE_TIME_BUCKETS, "Integration total duration in seconds"
  );

  private static final Histogram integrationPrepareTimes = createHistogram(
      "prepare_duration_seconds", INTEGRATION_PREPARE_TIME_BUCKETS, "Integration prepare duration in seconds"
  );

  private static final Histogram integrationExecuteTimes = createHistogram(
      "execute_duration_seconds", INTEGRATION_EXECUTE_TIME_BUCKETS, "Integration execute duration in seconds"
  );

  private static final Histogram integrationTransformTimes = createHistogram(
      "transform_duration_seconds", INTEGRATION_TRANSFORM_TIME_BUCKETS, "Integration transform duration in seconds"
  );

  private static final Counter successCounter = createCounter("success_count", "Integration success counts");
  private static final Counter timeoutCounter = createCounter("timeout_count", "Integration timeout counts");
  private static final Counter errorCounter = createCounter("error_count", "Integration error counts");

  // Private constructor to prevent instantiation
  private IntegrationPrometheusMetrics() { }

  public static void logIntegrationResponseTime(long responseTimeInMs) {
    // Dividing by 1000d keeps the fraction. For example, 1500 ms becomes 1.5 s, which is counted
    // in the 2, 10 and +Inf buckets of the total histogram.
    double responseTimeInSec = responseTimeInMs / 1000d;
    integrationResponseTimes.observe(responseTimeInSec);
  }

  public static void logIntegrationPrepareTime(long prepareTimeInMs) {
    double prepareTimeInSec = prepareTimeInMs / 1000d;
    integrationPrepareTimes.observe(prepareTimeInSec);
  }

  public static void logIntegrationExecuteTime(long executeTimeInMs) {
    double executeTimeInSec = executeTimeInMs / 1000d;
    integrationExecuteTimes.observe(executeTimeInSec);
  }

  public static void logIntegrationTransformTime(long transformTimeInMs) {
    double transformTimeInSec = transformTimeInMs / 1000d;
    integrationTransformTimes.observe(transformTimeInSec);
  }

  public static void incrementIntegrationSuccessCount() {
    successCounter.inc();
  }

  public static void incrementIntegrationTimeoutCount() {
    timeoutCounter.inc();
  }

  public static void incrementIntegrationErrorCount() {
    errorCounter.inc();
  }

  /**
   * register() adds the metric to the default registry, which rejects a second collector with the
   * same full name, so each name here can be created only once.
   */
  private static Histogram createHistogram(String name, double[] buckets, String help) {
    return Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(INTEGRATION_SUBSYSTEM)
        .name(name)
        .buckets(buckets)
        .help(help)
        .register();
  }

  private static Counter createCounter(String name, String help) {
    return Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(INTEGRATION_SUBSYSTEM)
        .name(name)
        .help(help + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, INTEGRATION_SUBSYSTEM, name))
        .register();
  }
}
