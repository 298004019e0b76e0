/*
 * Checks the SafeTracer that TracingSpringConfig builds around an in-memory tracer. Nested
 * closeable spans become parent and child, tags are kept only for allowed enum keys, and a logged
 * exception becomes a span event. The same wrapper is what TracingHelper reaches, so each test
 * puts the no-op wrapper back afterwards.
 */
package com.torneno.tracing;

import static com.torneno.tracing.InMemoryTracing.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;
import com.torneno.tracing.allow.AllowedStringTags;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.trace.data.SpanData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SafeTracerTest {

  /**
   * An enum in neither allowed tag list, used to show that its tag is dropped.
   */
  private enum UnlistedTags { password }

  private final InMemoryTracing tracing = new InMemoryTracing();
  private final SafeTracer safeTracer = TracingSpringConfig.getTracerWrapper(tracing.tracer, () -> false, c -> false);

  @AfterEach
  void uninstall() {
    // Without this reset, the tracer from this test would stay reachable through TracingHelper in
    // later tests.
    TracingHelper.setWrapper(NoOpSafeTracer.INSTANCE);
  }

  @Test
  void nestsSpansAndSetsOnlyAllowedTags() {
    try (CloseableSpan outer = safeTracer.createCloseableSpan("outer")) {
      try (CloseableSpan inner = safeTracer.createCloseableSpan("inner")) {
        safeTracer.setTag(AllowedStringTags.taskId, "7");
        safeTracer.setTag(AllowedSailFrameworkStringTags.sailComponent, "grid");
        safeTracer.setTag(UnlistedTags.password, "secret");
        safeTracer.addLog(new IllegalStateException("boom"));
      }
      // Only the inner span has ended at this point; the outer span is exported when its own block
      // closes.
      assertEquals(1, tracing.exporter.getFinishedSpanItems().size());
    }
    SpanData outer = tracing.finished("outer");
    SpanData inner = tracing.finished("inner");
    assertEquals(outer.getSpanId(), inner.getParentSpanId());
    assertEquals("7", tag(inner, "taskId"));
    assertEquals("grid", tag(inner, "sailComponent"));
    // The tag under the unlisted key is dropped without any error.
    assertNull(tag(inner, "password"));
    // The exception becomes an event named exception that carries the exception's message.
    assertEquals("exception", inner.getEvents().get(0).getName());
    assertEquals("boom", inner.getEvents().get(0).getAttributes().get(AttributeKey.stringKey("exception.message")));
  }

  @Test
  void tracingHelperReachesTheInstalledTracer() {
    // No wrapper is installed in this test; TracingHelper reaches the one built in the field
    // initialiser.
    try (CloseableSpan span = TracingHelper.createCloseableSpan("helper")) {
      TracingHelper.setTag(AllowedStringTags.cacheName, "rules");
    }
    assertEquals("rules", tag(tracing.finished("helper"), "cacheName"));
  }
}
