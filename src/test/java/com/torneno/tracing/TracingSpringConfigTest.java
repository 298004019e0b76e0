/*
 * Starts TracingSpringConfig in a bare Spring context with no outside beans. It checks that a
 * global tracer gets registered and that the tracer is a no-op while tracing is off by default. It
 * also checks that the filter, configuration and metrics beans exist, and that exactly two feature
 * toggles are declared, both off by default. TracingHelper is reset to the no-op wrapper before
 * and after the test, because starting the context installs a wrapper of its own.
 */
package com.torneno.tracing;

import static com.torneno.monitoring.prometheus.Samples.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.monitoring.prometheus.TracerMetrics;
import com.torneno.tracing.web.AppianTracingFilter;
import com.torneno.tracing.web.TracingUserUuidFilter;

import io.opentracing.Tracer;
import io.opentracing.noop.NoopSpan;
import io.opentracing.util.GlobalTracer;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TracingSpringConfigTest {

  @Test
  void startsWithoutHostBeansAndWiresTheTracer() {
    // Clears any wrapper left by another test, so the span counted below goes through this
    // context's wrapper.
    TracingHelper.setWrapper(NoOpSafeTracer.INSTANCE);
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(TracingSpringConfig.class)) {
      assertTrue(GlobalTracer.isRegistered());
      assertTrue(context.getBean(Tracer.class).buildSpan("off").start() instanceof NoopSpan);
      assertNotNull(context.getBean(AppianTracingFilter.class));
      assertNotNull(context.getBean(TracingUserUuidFilter.class));
      assertNotNull(context.getBean(TracingConfiguration.class));
      assertNotNull(context.getBean(TracerMetrics.class));

      // A TreeMap orders the toggles by id, so the whole map can be compared as one string.
      Map<String, Boolean> toggles = new TreeMap<>();
      context.getBeansOfType(FeatureToggleDefinition.class).values()
          .forEach(toggle -> toggles.put(toggle.getId(), toggle.getDefaultValue()));
      assertEquals("{ae.pare.tracing.debug.enabled=false, ae.pare.tracing.enabled=false}", toggles.toString());

      // the installed SafeTracer starts its spans on the context's tracer, which counts them
      double started = value("jaeger_tracer_started_spans_total");
      TracingHelper.createCloseableSpan("helper").close();
      assertEquals(started + 1, value("jaeger_tracer_started_spans_total"));
    } finally {
      // Runs even when an assertion fails, so the wrapper bound to the closed context never
      // reaches later tests.
      TracingHelper.setWrapper(NoOpSafeTracer.INSTANCE);
    }
  }
}
