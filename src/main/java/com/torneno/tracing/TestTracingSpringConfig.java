package com.torneno.tracing;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.monitoring.prometheus.TracerMetrics;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Test configuration that prefers the fixed-collector test tracer over the toggle-driven one.
 */
@Configuration
public class TestTracingSpringConfig extends TracingSpringConfig {

  @Bean
  @Primary
  Tracer testSpringConfigTracer(
      Optional<FeatureToggleClient> featureToggleClient,
      List<FeatureToggleDefinition> featureToggles,
      TracerMetrics tracerMetrics) {
    Tracer tracer;
    try {
      tracer = getTestTracerFromFactory();
    } catch (Exception e) {
      tracer = getTracerFromFactory(featureToggleClient, featureToggles, tracerMetrics);
    }
    // Only the first registered tracer becomes global; later contexts keep that first one.
    GlobalTracer.registerIfAbsent(tracer);
    return tracer;
  }

  public static Tracer getTestTracerFromFactory() throws URISyntaxException {
    return AppianTestTracerFactory.getTracerForTesting();
  }

  /**
   * Restores the no-op wrapper so state from TestSafeTracer does not leak between tests.
   */
  public static void resetTracer() {
    TracingHelper.setWrapper(NoOpSafeTracer.INSTANCE);
  }

  @Bean
  @Primary
  TestSafeTracer testSafeTracer(SafeTracer safeTracer) {
    // Wrap the existing safe tracer so the spans opened and closed in tests can be tracked
    TestSafeTracer testSafeTracer = new TestSafeTracer(safeTracer);
    // set the static instance of the safe tracer so any call sites that use TracingHelper
    // through the wrapper methods have access to the wrapped TestSafeTracer
    TracingHelper.setWrapper(testSafeTracer);
    return testSafeTracer;
  }
}
