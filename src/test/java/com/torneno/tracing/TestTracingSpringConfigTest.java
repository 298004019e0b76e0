/*
 * Checks that the TestSafeTracer bean from TestTracingSpringConfig tracks, by name, the spans
 * opened through TracingHelper until they close. After resetTracer(), newly opened spans no longer
 * reach it.
 */
package com.torneno.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TestTracingSpringConfigTest {

  @Test
  void tracksSpansUntilTheTracerIsReset() {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(TestTracingSpringConfig.class)) {
      TestSafeTracer testSafeTracer = (TestSafeTracer) context.getBean(SafeTracer.class);
      // The span is not opened in try-with-resources, so the open list can be checked both before
      // and after close().
      CloseableSpan span = TracingHelper.createCloseableSpan("tracked");
      assertEquals(Collections.singletonList("tracked"), testSafeTracer.getOpenSpans());
      span.close();
      assertTrue(testSafeTracer.getOpenSpans().isEmpty());

      TestTracingSpringConfig.resetTracer();
      try (CloseableSpan untracked = TracingHelper.createCloseableSpan("untracked")) {
        assertTrue(testSafeTracer.getOpenSpans().isEmpty());
      }
    }
  }
}
