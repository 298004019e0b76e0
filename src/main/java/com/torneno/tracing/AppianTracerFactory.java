package com.torneno.tracing;

import com.torneno.features.FeatureToggleClient;
import com.torneno.monitoring.prometheus.TracerMetrics;

import io.opentelemetry.opentracingshim.OpenTracingShim;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentracing.Tracer;

/**
 * Builds the toggle-gated tracer, and the OpenTracing tracer over an OpenTelemetry SDK.
 */
final class AppianTracerFactory {

  private AppianTracerFactory() {}

  static Tracer getTracer(FeatureToggleClient featureToggleClient, TracerMetrics tracerMetrics) {
    return new AppianTracerFacade(featureToggleClient, new TracingConfiguration(), tracerMetrics);
  }

  /**
   * Closing the returned tracer shuts down the SDK's tracer provider, which flushes its spans.
   */
  static Tracer getJaegerTracer(OpenTelemetrySdk openTelemetrySdk) {
    return OpenTracingShim.createTracerShim(openTelemetrySdk);
  }
}
