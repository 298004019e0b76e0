/*
 * Checks GenericServiceErrorTracer, which runs a call inside a span named by its description and
 * tagged under a given key. On failure it records the exception on the span, counts it in a
 * Prometheus counter and passes it to a handler. Both runnable and supplier forms are used; the
 * supplier form returns either the call's value or the handler's. The tracer and exporter are
 * static, so spans from all tests gather in one exporter, and the counter is compared against a
 * reading taken first.
 */
package com.torneno.tracing.common;

import static com.torneno.monitoring.prometheus.Samples.value;
import static com.torneno.tracing.InMemoryTracing.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.tracing.InMemoryTracing;
import com.torneno.tracing.SafeTracerImpl;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.tracing.common.GenericServiceErrorTracer.ThrowingConsumer;
import com.torneno.tracing.common.GenericServiceErrorTracer.ThrowingRunnable;
import com.torneno.tracing.common.GenericServiceErrorTracer.ThrowingSupplier;

import io.opentelemetry.sdk.trace.data.SpanData;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class GenericServiceErrorTracerTest {

  private static final InMemoryTracing TRACING = new InMemoryTracing();
  /**
   * The group name and counter name given here make up the counter that errors() reads, under its
   * prefixed name ending in _total.
   */
  private static final GenericServiceErrorTracer SERVICE = new GenericServiceErrorTracer(
      new SafeTracerImpl(TRACING.tracer, () -> false, c -> false, Arrays.asList(AllowedStringTags.values())),
      AllowedStringTags.dataStoreUuid, "gset_test", "Data store call", "errors", "Data store errors");

  private static double errors() {
    return value("appian_gset_test_errors_total");
  }

  private static SpanData lastSpan() {
    // Spans are exported as each one ends, so the newest item is the span of the call just made.
    return TRACING.exporter.getFinishedSpanItems().get(TRACING.exporter.getFinishedSpanItems().size() - 1);
  }

  @Test
  void tracesSuccessfulCallsInATaggedSpan() throws IOException {
    double before = errors();
    AtomicBoolean ran = new AtomicBoolean();
    ThrowingRunnable<IOException> runnable = () -> ran.set(true);
    // A handler that fails the test if it is called, proving that success never reaches the
    // handler.
    ThrowingConsumer<Exception, IOException> noError = e -> {
      throw new AssertionError(e);
    };
    SERVICE.trace("ds-1", runnable, noError);
    assertTrue(ran.get());
    assertEquals("ds-1", tag(lastSpan(), "dataStoreUuid"));

    ThrowingSupplier<String, IOException> supplier = () -> "rows";
    assertEquals("rows", SERVICE.trace("ds-2", supplier, e -> "fallback"));
    assertEquals("Data store call", lastSpan().getName());
    assertEquals("ds-2", tag(lastSpan(), "dataStoreUuid"));
    // Two successful calls leave the error count unchanged.
    assertEquals(before, errors());
  }

  @Test
  void countsLogsAndHandsOnErrors() {
    double before = errors();
    IOException failure = new IOException("disk");
    ThrowingSupplier<String, IOException> failing = () -> {
      throw failure;
    };
    // The failure is absorbed and the handler's value returned; the span gets an exception event
    // and the counter rises by one.
    assertEquals("fallback", SERVICE.trace("ds-3", failing, e -> "fallback"));
    assertEquals("exception", lastSpan().getEvents().get(0).getName());
    assertEquals(before + 1, errors());

    ThrowingRunnable<IOException> failingRunnable = () -> {
      throw failure;
    };
    // This handler rethrows, so the very same IOException reaches the caller. The span is still
    // tagged and the error still counted.
    ThrowingConsumer<Exception, IOException> rethrow = e -> {
      throw (IOException) e;
    };
    assertSame(failure, assertThrows(IOException.class, () -> SERVICE.trace("ds-4", failingRunnable, rethrow)));
    assertEquals("ds-4", tag(lastSpan(), "dataStoreUuid"));
    assertEquals(before + 2, errors());
  }
}
