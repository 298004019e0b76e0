/*
 * Builds a tracer for tests by running the full SDK setup against a fixed collector URI with a
 * fresh TracingConfiguration, then wrapping the SDK in a Jaeger tracer. A bad URI surfaces as
 * URISyntaxException to the caller.
 */
package com.torneno.tracing;

import com.torneno.core.configuration.PortableTracingConfiguration;

import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentracing.Tracer;

import java.net.URISyntaxException;

final class AppianTestTracerFactory {

  private static PortableTracingConfiguration tracingConfiguration = new TracingConfiguration();
  private static final String TEST_COLLECTOR_URI = "http://example.com/testPath";

  private AppianTestTracerFactory() {}

  static Tracer getTracerForTesting() throws URISyntaxException {
    // A new SDK, exporter and meter provider are created on every call.
    OpenTelemetrySdk openTelemetrySdk =
        AppianOpenTelemetrySdk.getOpenTelemetrySdk(TEST_COLLECTOR_URI, tracingConfiguration);
    return AppianTracerFactory.getJaegerTracer(openTelemetrySdk);
  }
}
