/*
 * Wires tracing into the Spring context. It builds the Tracer through the factory, using the
 * injected feature toggle client or, when none is present, a no-op client over every toggle
 * definition bean. It then wraps that tracer in a SafeTracer that asks a cached debug toggle and
 * an uncached per-context debug flag whether to debug. The class also declares both tracing toggle
 * definitions with a default of false, the filters that tag request spans, and the metrics and
 * configuration beans. The static helpers build the same tracer and wrapper without Spring.
 */
package com.torneno.tracing;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.internal.NoOpFeatureToggleClient;
import com.torneno.monitoring.prometheus.TracerMetrics;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.web.AppianTracingFilter;
import com.torneno.tracing.web.SecureTracingServletSpanDecorator;
import com.torneno.tracing.web.TracingUserUuidFilter;
import com.torneno.tracing.web.UserAgentFilterSpanDecorator;
import com.google.common.base.Suppliers;

import io.opentracing.Tracer;
import io.opentracing.contrib.web.servlet.filter.ServletFilterSpanDecorator;
import io.opentracing.util.GlobalTracer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TracingSpringConfig {
  /**
   * Both ids are declared further down by FeatureToggleDefinition beans whose default value is
   * false.
   */
  private static final String TRACING_ENABLED_ID = "ae.pare.tracing.enabled";
  static final String TRACING_DEBUG_ENABLED_ID = "ae.pare.tracing.debug.enabled";
  // how long the debug feature toggle value is cached before it is read again
  static final Duration DEBUG_TRACING_REFRESH_PERIOD = Duration.ofMinutes(1);

  @Bean
  Tracer tracer(Optional<FeatureToggleClient> featureToggleClient, List<FeatureToggleDefinition> featureToggles, TracerMetrics tracerMetrics) {
    Tracer tracer = getTracerFromFactory(featureToggleClient, featureToggles, tracerMetrics);
    // registerIfAbsent leaves any tracer already held by GlobalTracer in place, yet the bean
    // returned is still the new one, so the two can differ.
    GlobalTracer.registerIfAbsent(tracer);
    return tracer;
  }

  /**
   * When the Optional is empty, the factory receives a no-op client built from the given
   * definitions.
   */
  public static Tracer getTracerFromFactory(Optional<FeatureToggleClient> featureToggleClient, List<FeatureToggleDefinition> featureToggles, TracerMetrics tracerMetrics) {
    return AppianTracerFactory.getTracer(
        featureToggleClient.orElse(new NoOpFeatureToggleClient(featureToggles)), tracerMetrics
    );
  }

  @Bean
  SafeTracer tracerWrapper(Tracer tracer, Optional<FeatureToggleClient> featureToggleClient, List<FeatureToggleDefinition> featureToggles, TracingConfiguration tracingConfiguration) {
    // This is the same fallback as in getTracerFromFactory, so the debug toggle is read from the
    // injected client whenever one exists.
    FeatureToggleClient realizedFeatureToggleClient = featureToggleClient.orElse(new NoOpFeatureToggleClient(featureToggles));

    // supplier::get adapts the JDK Supplier to Guava's type. The first result is kept for 60000
    // ms, so the toggle is read at most once a minute and a change can take up to a minute to
    // show.
    UnaryOperator<Supplier<Boolean>> isDebugEnabledSupplierMemoizer =
        supplier -> Suppliers.memoizeWithExpiration(supplier::get, DEBUG_TRACING_REFRESH_PERIOD.toMillis(), TimeUnit.MILLISECONDS);

    Supplier<Boolean> booleanDebugSupplier =
        isDebugEnabledSupplierMemoizer.apply(() -> realizedFeatureToggleClient.isFeatureEnabled(TRACING_DEBUG_ENABLED_ID));

    // Unlike the global debug toggle, this per-context flag is not cached; each call goes straight
    // to tracingConfiguration.
    Function<String, Boolean> booleanContextDebugSupplier =
        context -> tracingConfiguration.getTracingContextDeubgEnabled(context);

    return getTracerWrapper(
        tracer, booleanDebugSupplier, booleanContextDebugSupplier
    );

  }

  /**
   * Builds a SafeTracerImpl limited to the allowed tag keys and also passes it to
   * TracingHelper.setWrapper before returning it, so calling this has a static side effect beyond
   * its result.
   */
  public static SafeTracer getTracerWrapper(Tracer tracer, Supplier<Boolean> booleanDebugSupplier, Function<String, Boolean> booleanContextDebugSupplier) {
    List<Enum<?>> allowableTagKeys = AllowedTagKeysProvider.get();

    SafeTracer safeTracer = new SafeTracerImpl(
        tracer, booleanDebugSupplier, booleanContextDebugSupplier, allowableTagKeys
    );
    TracingHelper.setWrapper(safeTracer);
    return safeTracer;
  }

  @Bean
  FeatureToggleDefinition tracingFeatureToggle() {
    // define the feature toggle for Tracing
    return new FeatureToggleDefinition(TRACING_ENABLED_ID, false);
  }

  @Bean
  TracingUserUuidFilter tracingUserUuidFilter(Optional<SpringSecurityContext> springSecurityContextOpt, SafeTracer safeTracer) {
    SpringSecurityContext springSecurityContext = springSecurityContextOpt
        // fall back to a context that is never populated
        .orElse(new TracingUserUuidFilter.NoOpSpringSecurityContext());
    return new TracingUserUuidFilter(springSecurityContext, safeTracer);
  }

  @Bean
  FeatureToggleDefinition debugPareTracingFeatureToggle() {
    // define the feature toggle for debug Tracing
    return new FeatureToggleDefinition(TRACING_DEBUG_ENABLED_ID, false);
  }

  @Bean
  AppianTracingFilter appianTracingFilter(Tracer tracer) {
    // Each request span gets both decorators in the order listed; the user-agent one adds the
    // isMobile tag.
    List<ServletFilterSpanDecorator> spanDecorators = Arrays.asList(
        new UserAgentFilterSpanDecorator(),
        new SecureTracingServletSpanDecorator()
    );
    return new AppianTracingFilter(tracer, spanDecorators);
  }

  @Bean
  TracingConfiguration tracingConfiguration() {
    return new TracingConfiguration();
  }

  @Bean
  TracerMetrics tracerMetrics() {
    return new TracerMetrics();
  }
}
