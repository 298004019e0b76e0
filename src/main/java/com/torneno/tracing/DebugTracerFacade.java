/*
 * Forwards every Tracer call either to a wrapped tracer or to a shared no-op tracer, choosing
 * again on each call from the debug flag supplier. Because the choice is made per call, a span
 * built while the flag is on may later be activated or closed through the no-op tracer if the flag
 * changes in between.
 */
package com.torneno.tracing;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopTracerFactory;
import io.opentracing.propagation.Format;

import java.util.function.Supplier;

class DebugTracerFacade implements Tracer {

  private static final Tracer NOOP_TRACER = NoopTracerFactory.create();

  private final Tracer regularTracer;
  private final Supplier<Boolean> isDebugEnabled;

  DebugTracerFacade(Tracer regularTracer, Supplier<Boolean> isDebugEnabled) {
    this.regularTracer = regularTracer;
    this.isDebugEnabled = isDebugEnabled;
  }

  // the debug toggle is checked on every call, so the tracer is chosen lazily
  private Tracer loadTracer() {
    // Comparing with Boolean.TRUE avoids unboxing, so a null from the supplier counts as disabled
    // instead of throwing.
    if (Boolean.TRUE.equals(isDebugEnabled.get())) {
      return regularTracer;
    }
    return NOOP_TRACER;
  }

  @Override
  public ScopeManager scopeManager() {
    return loadTracer().scopeManager();
  }

  @Override
  public Span activeSpan() {
    return loadTracer().activeSpan();
  }

  @Override
  public Scope activateSpan(Span span) {
    return loadTracer().activateSpan(span);
  }

  @Override
  public SpanBuilder buildSpan(String operationName) {
    return loadTracer().buildSpan(operationName);
  }

  @Override
  public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
    loadTracer().inject(spanContext, format, carrier);
  }

  @Override
  public <C> SpanContext extract(Format<C> format, C carrier) {
    return loadTracer().extract(format, carrier);
  }

  @Override
  public void close() {
    loadTracer().close();
  }
}
