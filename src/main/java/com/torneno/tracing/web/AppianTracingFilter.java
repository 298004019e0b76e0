package com.torneno.tracing.web;

import io.opentracing.Tracer;
import io.opentracing.contrib.web.servlet.filter.ServletFilterSpanDecorator;
import io.opentracing.contrib.web.servlet.filter.TracingFilter;

import java.util.List;

/**
 * Traces each request in a server span decorated by the given decorators; no request is skipped.
 */
public class AppianTracingFilter extends TracingFilter {

  public AppianTracingFilter(Tracer tracer, List<ServletFilterSpanDecorator> spanDecorators) {
    super(tracer, spanDecorators, null);
  }
}
