package com.torneno.monitoring.prometheus;

import static com.torneno.monitoring.prometheus.Samples.help;
import static com.torneno.monitoring.prometheus.Samples.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ProductAreaMetricsTest {

  private static void assertCounted(String sample, Runnable record, String... labelPairs) {
    double before = value(sample, labelPairs);
    record.run();
    assertEquals(before + 1, value(sample, labelPairs), sample);
  }

  @Test
  void recordsEachProductArea() {
    assertCounted("appian_action_query_duration_seconds_count", () -> ActionPrometheusMetrics.startActionQuery().observeDuration());
    assertCounted("appian_action_total_count_total", ActionPrometheusMetrics::recordActionCount);
    assertCounted("appian_action_error_count_total", ActionPrometheusMetrics::recordActionThrowableCount);
    assertCounted("appian_task_query_duration_seconds_count", () -> TaskPrometheusMetrics.startTaskQuery().observeDuration());
    assertCounted("appian_task_total_count_total", TaskPrometheusMetrics::recordTaskCount);
    assertCounted("appian_task_error_count_total", TaskPrometheusMetrics::recordTaskThrowableCount);

    PluginMetrics plugin = new PluginMetrics();
    assertCounted("appian_smart_service_write_to_datastore_total_count_total", plugin::incrementWriteToDataStoreExecutions);
    double belowBucket = value("appian_smart_service_write_to_datastore_duration_seconds_bucket", "le", "1.0");
    assertCounted("appian_smart_service_write_to_datastore_duration_seconds_bucket",
        () -> plugin.logWriteToDataStoreResponseTime(1500), "le", "2.5");
    assertEquals(belowBucket, value("appian_smart_service_write_to_datastore_duration_seconds_bucket", "le", "1.0"));
    double rows = value("appian_smart_service_multi_write_to_datastore_row_count_total");
    plugin.incrementMultiWriteToDataStoreNumRows(4);
    assertEquals(rows + 4, value("appian_smart_service_multi_write_to_datastore_row_count_total"));

    assertCounted("appian_integration_success_count_total", IntegrationPrometheusMetrics::incrementIntegrationSuccessCount);
    assertCounted("appian_integration_execute_duration_seconds_count", () -> IntegrationPrometheusMetrics.logIntegrationExecuteTime(30));
    assertCounted("appian_report_link_total_count_total", ReportPrometheusMetrics::incrementReportLinkExecutions);
    assertCounted("appian_report_link_duration_seconds_count", () -> ReportPrometheusMetrics.logReportLinkResponseTime(200));
    assertCounted("appian_cs_root_folder_migration_error_occurred_total",
        new ConnectedSystemPrometheusMetrics()::alertMigrationFailure);
    assertCounted("appian_feed_error_count_total", () -> FeedPrometheusMetrics.incrementFeedErrorCount("news"), "type", "news");
    assertCounted("appian_feed_load_duration_seconds_count", () -> FeedPrometheusMetrics.logFeedResponseTime("news", 300), "type", "news");
  }

  @Test
  void countersCarryTheRenameSuffixUnlessNamedTotal() {
    ReportPrometheusMetrics.incrementReportLinkErrorExecutions();
    assertEquals("reportLink error execution count (renamed: formerly scraped as appian_report_link_error_count, "
        + "now as appian_report_link_error_count_total)", help("appian_report_link_error_count"));
    new TracerMetrics().incrementSpansStarted();
    assertEquals("Number of spans begun", help("jaeger_tracer_started_spans"));
  }

  @Test
  void readsTheFeedQueryType() {
    assertEquals(Optional.of("xyz"), FeedPrometheusMetrics.getQueryType("a=b&m=menu-xyz"));
    assertEquals(Optional.empty(), FeedPrometheusMetrics.getQueryType("a=b&c=d"));
    assertEquals(Optional.empty(), FeedPrometheusMetrics.getQueryType(null));
  }
}
