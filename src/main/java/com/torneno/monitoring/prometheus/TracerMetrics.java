/*
 * Counts started tracing spans and resets of the tracer to a no-op tracer after an error. The
 * counters live in a nested holder class that is initialized on the first construction. Each
 * instance then copies references to them, so all instances increment the same shared series.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;

public final class TracerMetrics {
  private static final String NAMESPACE = "jaeger";
  private static final String SUBSYSTEM = "tracer";
  private static final String STARTED_SPANS = "started_spans_total";
  private static final String STARTED_SPANS_HELP = "Number of spans begun";
  private static final String TRACER_RESET_TO_NOOP_METRIC = "reset_to_noop_due_to_error_total";
  private static final String TRACER_RESET_TO_NOOP_METRIC_HELP =
      "Total number of times tracer is reset to NoOpTracer due to a configuration or connectivity error";

  private final Counter spansStarted;
  private final Counter tracerResetToNoOp;

  /**
   * Holder class: its statics initialize only when first touched, and only once, which avoids the
   * duplicate-name error that registering per instance would raise.
   */
  private static final class Registry {
    private static final Counter spansStarted = Counter.build()
        .namespace(NAMESPACE)
        .subsystem(SUBSYSTEM)
        .name(STARTED_SPANS)
        .help(STARTED_SPANS_HELP + OldMetricsHandlerUtil.provideRenameSuffix(NAMESPACE, SUBSYSTEM, STARTED_SPANS))
        .register();

    private static final Counter tracerResetToNoOp = Counter.build()
        .namespace(NAMESPACE)
        .subsystem(SUBSYSTEM)
        .name(TRACER_RESET_TO_NOOP_METRIC)
        .help(TRACER_RESET_TO_NOOP_METRIC_HELP)
        .register();
  }

  public TracerMetrics() {
    spansStarted = Registry.spansStarted;
    tracerResetToNoOp = Registry.tracerResetToNoOp;
  }

  public void incrementSpansStarted() {
    spansStarted.inc();
  }

  public void incrementTracerResetToNoOp() {
    tracerResetToNoOp.inc();
  }
}
