/*
 * Records report-link executions as Prometheus metrics: two counters for total and failed runs and
 * a histogram of run time, all registered once with the default registry when the class is first
 * loaded. Callers reach them only through the static methods below, which either increment a
 * counter or convert a millisecond time to seconds before observing it.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class ReportPrometheusMetrics {
  /**
   * Upper bounds in seconds; the library adds a +Inf bucket, so runs slower than 10 s are still
   * counted.
   */
  private static final double[] REPORT_RESPONSE_TIME_BUCKETS = new double[] {0.1, 0.25, 0.5, 0.75, 1, 5, 10};

  private static final String APPIAN_NAMESPACE = "appian";

  private static final String REPORTS_SUBSYSTEM = "report";

  private ReportPrometheusMetrics() {
  }

  private static final Counter reportLinkTotalExecutions = Counter.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(REPORTS_SUBSYSTEM)
      .name("link_total_count")
      .help("reportLink total execution count" + OldMetricsHandlerUtil.provideRenameSuffix(
          APPIAN_NAMESPACE, REPORTS_SUBSYSTEM, "link_total_count"))
      .register();

  private static final Counter reportLinkErrorExecutions = Counter.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(REPORTS_SUBSYSTEM)
      .name("link_error_count")
      .help("reportLink error execution count" + OldMetricsHandlerUtil.provideRenameSuffix(
          APPIAN_NAMESPACE, REPORTS_SUBSYSTEM, "link_error_count"))
      .register();

  private static final Histogram reportLinkResponseTimes = Histogram.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(REPORTS_SUBSYSTEM)
      .buckets(REPORT_RESPONSE_TIME_BUCKETS)
      .name("link_duration_seconds")
      .help("reportLink execution time in seconds.")
      .register();

  public static void incrementReportLinkExecutions() {
    reportLinkTotalExecutions.inc();
  }

  public static void incrementReportLinkErrorExecutions() {
    reportLinkErrorExecutions.inc();
  }

  public static void logReportLinkResponseTime(long responseTimeInMs) {
    // Dividing by 1000.0 keeps the fraction: 1500 ms becomes 1.5 s and first counts in the 5
    // bucket, where integer division would give 1.
    reportLinkResponseTimes.observe(responseTimeInMs / 1000.0);
  }
}
