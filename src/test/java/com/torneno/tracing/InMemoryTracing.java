package com.torneno.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.opentelemetry.opentracingshim.OpenTracingShim;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentracing.Tracer;

import java.util.List;
import java.util.stream.Collectors;

/** An OpenTracing tracer over an OpenTelemetry SDK that keeps each finished span in memory. */
public final class InMemoryTracing {

  public final InMemorySpanExporter exporter = InMemorySpanExporter.create();
  /**
   * SimpleSpanProcessor passes each span to the exporter as it ends, so a test can read it right
   * after finish without a flush.
   */
  public final Tracer tracer = OpenTracingShim.createTracerShim(OpenTelemetrySdk.builder()
      .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build())
      .build());

  /** The one finished span with this name. */
  public SpanData finished(String name) {
    List<SpanData> spans = exporter.getFinishedSpanItems().stream()
        .filter(span -> span.getName().equals(name)).collect(Collectors.toList());
    // Fails on no match or on several, so tests that share an instance need distinct span names.
    assertEquals(1, spans.size(), name);
    return spans.get(0);
  }

  /** The span's attribute with this key, as text; null when it has none. */
  public static String tag(SpanData span, String key) {
    // Matches on the key name whatever the attribute type, so a long 7 reads as "7".
    return span.getAttributes().asMap().entrySet().stream()
        .filter(e -> e.getKey().getKey().equals(key)).map(e -> String.valueOf(e.getValue()))
        .findFirst().orElse(null);
  }
}
