/*
 * Records smart-service activity as Prometheus metrics: execution and error counters, entity, row
 * and id counters, and latency histograms for data-store writes, multi-writes, deletes and
 * record-source writes and deletes. Every collector is a static field that is built and registered
 * with the library's default registry when the class loads, so all PluginMetrics instances share
 * the same series. Callers report each event through the matching instance method. Timing methods
 * take milliseconds and observe seconds, and amount methods add their argument. No method enforces
 * an order, so pairing a total increment with an error increment is left to the caller.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

@SuppressWarnings("rawtypes")
public class PluginMetrics {

    /**
     * Shared upper bounds, in seconds, for every latency histogram in this class. The library
     * appends a +Inf bucket, so a 7 s call is counted only there. Bounds must be strictly
     * increasing, or building the histograms fails while the class loads.
     */
    private static final double[] RESPONSE_TIME_BUCKETS = { .02, .05, .1, .25, .5, 1, 2.5, 5 };

    /**
     * Namespace and subsystem are joined to each metric's name with underscores to form the
     * exported name (namespace_subsystem_name). Every collector here uses this same pair, so
     * changing either renames every series this class exports.
     */
    private static final String APPIAN_NAMESPACE = "appian";
    private static final String SMART_SERVICE_SUBSYSTEM = "smart_service";

    /**
     * Counts write-to-data-store executions through incrementWriteToDataStoreExecutions. Its help
     * text is the base description plus a suffix that OldMetricsHandlerUtil computes from the same
     * namespace, subsystem and name, so a rename must change the name and the suffix call
     * together. Registration happens at class load, so another collector with this exported name
     * in the default registry stops the class from initializing.
     */
    private static final Counter writeToDataStoreTotalExecutions = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("write_to_datastore_total_count")
        .help(
            "WriteToDataStore total execution count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "write_to_datastore_total_count"))
        .register();

    /**
     * Error counterpart of the total counter above. Error divided by total gives a failure rate
     * only if callers increment both for a failed run.
     */
    private static final Counter writeToDataStoreErrorExecutions = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("write_to_datastore_error_count")
        .help(
            "WriteToDataStore error execution count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "write_to_datastore_error_count"))
        .register();

    /**
     * Replicated-record writes get their own series. A replicated write shows up in the plain
     * write counters only if the caller also calls the plain increment methods.
     */
    private static final Counter writeToDataStoreReplicatedTotalExecutions = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("write_to_datastore_replicated_total_count")
        .help(
            "WriteToDataStore total execution count for replicated Records"
                + OldMetricsHandlerUtil.provideRenameSuffix(
                    APPIAN_NAMESPACE,
                    SMART_SERVICE_SUBSYSTEM,
                    "write_to_datastore_replicated_total_count"))
        .register();

    /**
     * Error count for replicated-record writes, kept separate from the plain write error count.
     */
    private static final Counter writeToDataStoreReplicatedErrorExecutions = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("write_to_datastore_replicated_error_count")
        .help(
            "WriteToDataStore error execution count for replicated Records"
                + OldMetricsHandlerUtil.provideRenameSuffix(
                    APPIAN_NAMESPACE,
                    SMART_SERVICE_SUBSYSTEM,
                    "write_to_datastore_replicated_error_count"))
        .register();

    /**
     * Latency of write-to-data-store in seconds, fed by logWriteToDataStoreResponseTime. Unlike
     * the counters, its help text carries no rename suffix.
     */
    private static final Histogram writeToDataStoreResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("write_to_datastore_duration_seconds")
        .help("WriteToDataStore execution time in seconds.")
        .register();

    /**
     * Latency for replicated-record writes, observed separately from the plain write histogram.
     */
    private static final Histogram writeToDataStoreReplicatedResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("write_to_datastore_replicated_duration_seconds")
        .help("WriteToDataStore execution time for replicated Records in seconds.")
        .register();

    /**
     * Counts multi-write executions, one increment per call.
     */
    private static final Counter multiWriteToDataStoreTotalExecutions = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("multi_write_to_datastore_total_count")
        .help(
            "MultiWriteToDataStore total execution count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "multi_write_to_datastore_total_count"))
        .register();

    private static final Counter multiWriteToDataStoreErrorExecutions = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("multi_write_to_datastore_error_count")
        .help(
            "MultiWriteToDataStore error execution count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "multi_write_to_datastore_error_count"))
        .register();

    /**
     * Adds up entities rather than executions, because each call adds its argument. For example,
     * calls with 2, 5 and 1 leave the counter at 8.
     */
    private static final Counter multiWriteToDataStoreNumEntities = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("multi_write_to_datastore_entity_count")
        .help(
            "MultiWriteToDataStore entity count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "multi_write_to_datastore_entity_count"))
        .register();

    /**
     * Adds up rows in the same way as the entity counter, one argument's worth per call.
     */
    private static final Counter multiWriteToDataStoreNumRows = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("multi_write_to_datastore_row_count")
        .help(
            "MultiWriteToDataStore row count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "multi_write_to_datastore_row_count"))
        .register();

    /**
     * Latency of multi-write in seconds, observed by logMultiWriteToDataStoreResponseTime.
     */
    private static final Histogram multiWriteToDataStoreResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("multi_write_to_datastore_duration_seconds")
        .help("MultiWriteToDataStore execution time in seconds.")
        .register();

    /**
     * Latency of delete-from-data-store in seconds, on the same bucket bounds as the write
     * histograms.
     */
    private static final Histogram deleteFromDataStoreResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("delete_from_datastore_duration_seconds")
        .help("DeleteFromDataStore execution times in seconds.")
        .register();

    /**
     * Adds up the entity identifiers passed to each delete, growing by the call's argument rather
     * than by one.
     */
    private static final Counter deleteFromDataStoreEntityIdentifierCounter = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("delete_from_datastore_entity_identifier_count")
        .help(
            "DeleteFromDataStore Entity Identifier Count"
                + OldMetricsHandlerUtil.provideRenameSuffix(
                    APPIAN_NAMESPACE,
                    SMART_SERVICE_SUBSYSTEM,
                    "delete_from_datastore_entity_identifier_count"))
        .register();

    /**
     * Adds up deleted ids per call. This is separate from the entity identifier count, so the two
     * totals can differ.
     */
    private static final Counter deleteFromDataStoreIdCounter = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("delete_from_datastore_deleted_id_count")
        .help(
            "DeleteFromDataStore Deleted ID Count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "delete_from_datastore_deleted_id_count"))
        .register();

    private static final Counter deleteFromDataStoreExecutionCounter = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("delete_from_datastore_total_count")
        .help(
            "DeleteFromDataStore total execution count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "delete_from_datastore_total_count"))
        .register();

    private static final Counter deleteFromDataStoreErrorCounter = Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .name("delete_from_datastore_error_count")
        .help(
            "DeleteFromDataStore Error Count"
                + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, SMART_SERVICE_SUBSYSTEM, "delete_from_datastore_error_count"))
        .register();

    /**
     * The record-source latencies (write, write with events, delete) each have their own histogram
     * on the shared bucket bounds.
     */
    private static final Histogram writeRecordsToSourceResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("write_records_to_source_duration_seconds")
        .help("WriteRecordsToSource execution time in seconds.")
        .register();

    private static final Histogram writeRecordsWithEventsResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("write_records_with_events_duration_seconds")
        .help("WriteRecordsWithEvents execution time in seconds.")
        .register();

    private static final Histogram deleteRecordsFromSourceResponseTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(SMART_SERVICE_SUBSYSTEM)
        .buckets(RESPONSE_TIME_BUCKETS)
        .name("delete_records_from_source_duration_seconds")
        .help("DeleteRecordsFromSource execution time in seconds.")
        .register();

    /**
     * Holds no state of its own, so every instance reads and writes the same static collectors.
     */
    public PluginMetrics() {
    }

    public void incrementWriteToDataStoreExecutions() {
        writeToDataStoreTotalExecutions.inc();
    }

    public void incrementWriteToDataStoreErrors() {
        writeToDataStoreErrorExecutions.inc();
    }

    public void incrementWriteToDataStoreReplicatedExecutions() {
        writeToDataStoreReplicatedTotalExecutions.inc();
    }

    public void incrementWriteToDataStoreReplicatedErrors() {
        writeToDataStoreReplicatedErrorExecutions.inc();
    }

    /**
     * The cast happens before the division, so the fraction survives. For example, 1500 ms becomes
     * 1.5 s, which falls in the 2.5 bucket and every higher bound, whereas integer division would
     * record 1 s.
     */
    public void logWriteToDataStoreResponseTime(final long responseTimeInMs) {
        writeToDataStoreResponseTimes.observe((double) responseTimeInMs / 1000);
    }

    /**
     * Same millisecond-to-second conversion, applied to the replicated histogram.
     */
    public void logWriteToDataStoreReplicatedResponseTime(final long responseTimeInMs) {
        writeToDataStoreReplicatedResponseTimes.observe((double) responseTimeInMs / 1000);
    }

    public void incrementMultiWriteToDataStoreExecutions() {
        multiWriteToDataStoreTotalExecutions.inc();
    }

    public void incrementMultiWriteToDataStoreErrors() {
        multiWriteToDataStoreErrorExecutions.inc();
    }

    /**
     * Adds entityCount in one step, widened to double. Zero leaves the counter unchanged, and the
     * library rejects a negative amount with IllegalArgumentException because counters only go up.
     */
    public void incrementMultiWriteToDataStoreNumEntities(final int entityCount) {
        multiWriteToDataStoreNumEntities.inc(entityCount);
    }

    /**
     * Adds rowCount under the same rule: zero changes nothing and a negative value is rejected.
     */
    public void incrementMultiWriteToDataStoreNumRows(final int rowCount) {
        multiWriteToDataStoreNumRows.inc(rowCount);
    }

    public void logMultiWriteToDataStoreResponseTime(final long responseTimeInMs) {
        multiWriteToDataStoreResponseTimes.observe((double) responseTimeInMs / 1000);
    }

    /**
     * 40 ms becomes 0.04 s, which sits above the 0.02 bound and counts from the 0.05 bucket up.
     */
    public void logDeleteFromDataStoreResponseTime(final long responseTimeInMs) {
        deleteFromDataStoreResponseTimes.observe((double) responseTimeInMs / 1000);
    }

    /**
     * Adds the argument to the entity identifier counter, rejecting negative values as every
     * counter does.
     */
    public void incrementDeleteFromDataStoreEntityIdentifierCount(final int entityCount) {
        deleteFromDataStoreEntityIdentifierCounter.inc(entityCount);
    }

    /**
     * Adds the argument to the deleted-id counter, independent of the entity identifier counter.
     */
    public void incrementDeleteFromDataStoreDeletedIdCount(final int deletedIdCount) {
        deleteFromDataStoreIdCounter.inc(deletedIdCount);
    }

    public void incrementDeleteFromDataStoreExecutionCount() {
        deleteFromDataStoreExecutionCounter.inc();
    }

    public void incrementDeleteFromDataStoreErrorCount() {
        deleteFromDataStoreErrorCounter.inc();
    }

    /**
     * 6000 ms becomes 6.0 s, which is above the largest 5 bound, so it counts only in +Inf.
     */
    public void logWriteRecordsToSourceResponseTime(final long responseTimeInMs) {
        writeRecordsToSourceResponseTimes.observe((double) responseTimeInMs / 1000);
    }

    public void logWriteRecordsWithEventsResponseTime(final long responseTimeInMs) {
        writeRecordsWithEventsResponseTimes.observe((double) responseTimeInMs / 1000);
    }

    public void logDeleteRecordsFromSourceResponseTime(final long responseTimeInMs) {
        deleteRecordsFromSourceResponseTimes.observe((double) responseTimeInMs / 1000);
    }
}
