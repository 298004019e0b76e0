package com.torneno.tracing;

import com.torneno.core.configuration.PortableTracingConfiguration;
import com.torneno.features.FeatureToggleClient;
import com.torneno.monitoring.prometheus.TracerMetrics;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopSpan;
import io.opentracing.noop.NoopSpanContext;
import io.opentracing.noop.NoopTracerFactory;
import io.opentracing.propagation.Format;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This wrapper class exists so we can incorporate the tracing feature toggle.
// The toggle is re-read once the refresh period has passed.
class AppianTracerFacade implements Tracer {

  @VisibleForTesting static final String TRACING_FEATURE_TOGGLE = "ae.pare.tracing.enabled";
  @VisibleForTesting static final Duration FEATURE_TOGGLE_REFRESH_PERIOD = Duration.ofMinutes(1);

  // set as package private for use in testing
  @VisibleForTesting Tracer fullTracer;
  static Tracer noOpTracer = NoopTracerFactory.create();

  private String spanCollector;
  private Boolean spanCollectorChanged;
  private Logger LOG = Logger.getLogger(AppianTracerFacade.class.getName());
  private final ThreadLocal<Boolean> checkingIfTracingIsEnabled;

  private final Supplier<Tracer> tracerSupplier;
  private final TracerMetrics tracerMetrics;

  private OpenTelemetrySdk openTelemetrySdk;

  AppianTracerFacade(
      FeatureToggleClient featureToggleClient,
      PortableTracingConfiguration tracingConfiguration,
      TracerMetrics tracerMetrics) {
    this(
        featureToggleClient, tracingConfiguration, tracerMetrics, FEATURE_TOGGLE_REFRESH_PERIOD);
  }

  @VisibleForTesting
  AppianTracerFacade(
      FeatureToggleClient featureToggleClient,
      PortableTracingConfiguration tracingConfiguration,
      TracerMetrics tracerMetrics,
      Duration refreshPeriod) {
    this(
        featureToggleClient,
        tracingConfiguration,
        tracerMetrics,
        (supplier) ->
            Suppliers.memoizeWithExpiration(supplier::get, refreshPeriod.toMillis(), TimeUnit.MILLISECONDS),
        (supplier) ->
            Suppliers.memoizeWithExpiration(
                supplier::get, refreshPeriod.toMillis(), TimeUnit.MILLISECONDS));
  }

  @VisibleForTesting
  AppianTracerFacade(
      FeatureToggleClient featureToggleClient,
      PortableTracingConfiguration tracingConfiguration,
      TracerMetrics tracerMetrics,
      UnaryOperator<Supplier<Tracer>> supplierMemoizer,
      UnaryOperator<Supplier<Boolean>> isDebugEnabledSupplierMemoizer) {
    // Starting with "changed" set to true means the first configuration error is always logged and
    // counted.
    spanCollectorChanged = true;
    spanCollector = "";
    fullTracer = NoopTracerFactory.create();

    this.tracerMetrics = tracerMetrics;
    this.checkingIfTracingIsEnabled = ThreadLocal.withInitial(() -> Boolean.FALSE);
    // The delegate is memoized, so the toggle and the collector are checked at most once per
    // refresh period, not on every tracer call.
    tracerSupplier =
        supplierMemoizer.apply(() -> getDelegate(featureToggleClient, tracingConfiguration));
    Supplier<Boolean> isDebugEnabledSupplier =
        isDebugEnabledSupplierMemoizer.apply(
            () -> featureToggleClient.isFeatureEnabled("ae.pare.tracing.debug.enabled"));
    DebugTracerFacade debugTracerFacade = new DebugTracerFacade(this, isDebugEnabledSupplier);
    // The toggle client's own calls go through a debug-gated wrapper around this facade; this is
    // what makes the re-entrancy guard in getDelegate necessary.
    featureToggleClient.setTracer(debugTracerFacade);
  }

  private Tracer getDelegate(
      FeatureToggleClient featureToggleClient, PortableTracingConfiguration tracingConfiguration) {
    // The flag is per thread, so a re-entrant call on another thread is not cut short.
    if (checkingIfTracingIsEnabled.get()) {
      // If we're already checking to see if tracing is enabled (via the feature toggle)
      // there must be some sort of re-entrant call to the AppianTracerFacade. If we
      // proceeded to check the feature toggles we would get into an infinite loop, so
      // we'll break the loop by returning the noOpTracer here.
      return noOpTracer;
    }
    checkingIfTracingIsEnabled.set(Boolean.TRUE);
    try {
      return featureToggleClient.isFeatureEnabled(TRACING_FEATURE_TOGGLE)
          ? getFullTracer(tracingConfiguration)
          : noOpTracer;
    } finally {
      checkingIfTracingIsEnabled.set(Boolean.FALSE);
    }
  }

  // TODO: The following doesn't seem thread safe to me. It looks like it's possible for two
  // different threads to simultaneously call this method and walk away with two different open
  // telemetry SDK objects. Revisit this.
  private Tracer getFullTracer(PortableTracingConfiguration tracingConfiguration) {
    // Rebuilds the SDK and tracer only when the collector changes (compared case-insensitively) or
    // when recovering from the no-op tracer; otherwise the current tracer is reused.
    final String oldCollector = spanCollector;
    try {
      String newCollector = tracingConfiguration.getCollector();

      // in case we have a new collector or are recovering from a NoopTracer
      if (!newCollector.equalsIgnoreCase(oldCollector) || fullTracer.equals(noOpTracer)) {
        spanCollectorChanged = true;
        spanCollector = newCollector;
        // The previous tracer and SDK are closed before replacements are built, so their pending
        // spans are flushed or dropped here.
        fullTracer.close();
        if (openTelemetrySdk != null) {
          openTelemetrySdk.close();
        }
        openTelemetrySdk =
            AppianOpenTelemetrySdk.getOpenTelemetrySdk(spanCollector, tracingConfiguration);
        fullTracer = AppianTracerFactory.getJaegerTracer(openTelemetrySdk);
      }
    } catch (IOException | URISyntaxException e) {
      // Takes the last quoted value from the message, such as the host in getCollector's error; if
      // there is none, the old collector is kept.
      Matcher patternMatcher = Pattern.compile(".*\"(.*)\"").matcher(e.getMessage());
      if (patternMatcher.find() && !oldCollector.equalsIgnoreCase(patternMatcher.group(1))) {
        spanCollector = patternMatcher.group(1);
        spanCollectorChanged = true;
      }
      // Logs and counts the fallback only once per distinct failing collector, so repeated
      // failures every refresh period do not flood the log or the metric.
      if (spanCollectorChanged) {
        LOG.info(
            "Error configuring tracing: \""
                + e.getMessage()
                + "\", defaulting to a no-op tracer");
        fullTracer = noOpTracer;
        spanCollectorChanged = false;
        tracerMetrics.incrementTracerResetToNoOp();
      }
    }
    return fullTracer;
  }

  @Override
  public ScopeManager scopeManager() {
    return tracerSupplier.get().scopeManager();
  }

  @Override
  public Span activeSpan() {
    return tracerSupplier.get().activeSpan();
  }

  @Override
  public Scope activateSpan(Span span) {
    // A no-op span cannot be activated on the real tracer, so it is always handled by the no-op
    // tracer.
    if (span instanceof NoopSpan) {
      // Even if unintended, it's possible to activate a span that wasn't created by the active
      // tracer
      return noOpTracer.activateSpan(span);
    }
    return tracerSupplier.get().activateSpan(span);
  }

  @Override
  public SpanBuilder buildSpan(String operationName) {
    SpanBuilder spanBuilder = tracerSupplier.get().buildSpan(operationName);
    // Counted even when the delegate is the no-op tracer.
    tracerMetrics.incrementSpansStarted();
    return spanBuilder;
  }

  @Override
  public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
    // A no-op context is always injected by the no-op tracer, whichever delegate is current.
    if (spanContext instanceof NoopSpanContext) {
      // Even if unintended, it's possible to inject a span context that wasn't created
      // by the active tracer
      noOpTracer.inject(spanContext, format, carrier);
    } else {
      tracerSupplier.get().inject(spanContext, format, carrier);
    }
  }

  @Override
  public <C> SpanContext extract(Format<C> format, C carrier) {
    return tracerSupplier.get().extract(format, carrier);
  }

  @Override
  public void close() {
    tracerSupplier.get().close();
  }
}
