package com.torneno.monitoring.prometheus;

import static com.torneno.monitoring.prometheus.Samples.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EvaluationLatencyMetricsTest {

  /**
   * Records once and checks that the observation lands in the bucket "in" and not in the one
   * below it, "below".
   */
  private static void assertObserved(String histogram, String below, String in, Runnable record, String... labelPairs) {
    String bucket = histogram + "_bucket";
    String[] belowLabels = withLe(labelPairs, below);
    String[] inLabels = withLe(labelPairs, in);
    double beforeBelow = value(bucket, belowLabels);
    double beforeIn = value(bucket, inLabels);
    record.run();
    assertEquals(beforeBelow, value(bucket, belowLabels), histogram + " le " + below);
    assertEquals(beforeIn + 1, value(bucket, inLabels), histogram + " le " + in);
  }

  private static String[] withLe(String[] labelPairs, String le) {
    String[] labels = Arrays.copyOf(labelPairs, labelPairs.length + 2);
    labels[labelPairs.length] = "le";
    labels[labelPairs.length + 1] = le;
    return labels;
  }

  @Test
  void observesMillisecondsAsSecondsInTheirBucket() {
    assertObserved("appian_sysrule_chart_field_latency_seconds", "0.125", "0.25",
        () -> ChartFieldPrometheusMetrics.logChartFieldEvalTime(250, "pie"), "chartFieldType", "pie");
    assertObserved("appian_sysrule_grid_field_latency_seconds_experimental", "1.0", "2.0",
        () -> GridFieldPrometheusMetrics.logGridFieldEvalTime(1500));
    assertObserved("appian_sysrule_phq_latency_seconds_experimental", "1.0", "3.0",
        () -> ProcessHQPrometheusMetrics.logPHQEvalMs(2500, "home"), "phqPage", "home");
    assertObserved("appian_sysrule_record_action_field_latency_seconds", "0.075", "0.1",
        () -> RecordActionFieldPrometheusMetrics.logRecordActionFieldEvalTime(80));
    assertObserved("appian_sysrule_record_grid_field_latency_seconds", "4.0", "8.0",
        () -> RecordGridFieldPrometheusMetrics.logRecordGridFieldEvalTime(5000, "paging"), "gridType", "paging");
    assertObserved("appian_sysrule_record_grid_field_header_latency_seconds", "0.25", "0.5",
        () -> RecordGridFieldHeaderPrometheusMetrics.logRecordGridFieldHeaderEvalTime(300, "paging"), "gridType", "paging");
    assertObserved("appian_sysrule_record_grid_field_contents_latency_seconds", "0.5", "1.0",
        () -> RecordGridFieldContentsPrometheusMetrics.logRecordGridFieldContentsEvalTime(750, "paging"), "gridType", "paging");
    assertObserved("appian_sysrule_record_grid_layout_latency_seconds", "1.0", "2.0",
        () -> RecordGridLayoutPrometheusMetrics.logRecordGridLayoutEvalTime(1200));
    assertObserved("appian_sysrule_rqe_latency_seconds", "0.04", "0.125",
        () -> RecordsQueryEditorPrometheusMetrics.logRqeEvalTime(100, "filter"), "rqeScenario", "filter");
    assertObserved("appian_sysrule_rqe_reopen_latency_seconds", "2.0", "4.0",
        () -> RecordsQueryEditorReopeningPrometheusMetrics.logRqeEvalTime(3000, "filter"), "rqeScenario", "filter");
    assertObserved("appian_dynamic_offline_data_gen_latency_seconds", "2.0", "8.0",
        () -> DynamicOfflineDataGeneratorPrometheusMetrics.logDynamicOfflineDataGenerationTime(2500, "sync"), "scenario", "sync");
    assertObserved("appian_appserver_urt_serialization_seconds", "0.1", "0.5",
        () -> UrtPrometheusMetrics.observeSerializationTime(250));
    assertObserved("appian_appserver_urt_deserialization_seconds", "1.0", "2.0",
        () -> UrtPrometheusMetrics.observeDeserializationTime(1500));
    assertObserved("appian_appserver_urt_persistence_preparation_seconds", "0.01", "0.05",
        () -> UrtPrometheusMetrics.observePersistencePreparationTime(30));
    assertObserved("appian_process_model_object_search_response_time_seconds", "-1", "+Inf",
        () -> SuggestDesignObjectsMetrics.getObjectSearchResponseTimer().observeDuration());
  }
}
