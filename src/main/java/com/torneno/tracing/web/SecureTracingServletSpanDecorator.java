package com.torneno.tracing.web;

import io.opentracing.Span;
import io.opentracing.contrib.web.servlet.filter.ServletFilterSpanDecorator;
import io.opentracing.tag.Tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Names the request span from its path and sets only tags that carry no user data: the method, the
 * status and the error flag. The URL is never recorded.
 */
public class SecureTracingServletSpanDecorator implements ServletFilterSpanDecorator {

  @Override
  public void onRequest(HttpServletRequest httpServletRequest, Span span) {
    span.setOperationName(TracingFilterOperationNameWriter.getOperationName(httpServletRequest));
    Tags.HTTP_METHOD.set(span, httpServletRequest.getMethod());
  }

  @Override
  public void onResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Span span) {
    Tags.HTTP_STATUS.set(span, httpServletResponse.getStatus());
  }

  @Override
  public void onError(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Throwable exception, Span span) {
    Tags.ERROR.set(span, Boolean.TRUE);
  }

  @Override
  public void onTimeout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, long timeout, Span span) {
    Tags.ERROR.set(span, Boolean.TRUE);
  }
}
