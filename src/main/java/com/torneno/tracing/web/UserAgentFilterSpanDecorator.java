/*
 * A span decorator that sets a boolean isMobile tag on each request span. The tag is true only
 * when the User-Agent header matches the mobile agent pattern. The response, error and timeout
 * hooks do nothing.
 */
package com.torneno.tracing.web;

import io.opentracing.Span;
import io.opentracing.contrib.web.servlet.filter.ServletFilterSpanDecorator;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class UserAgentFilterSpanDecorator implements ServletFilterSpanDecorator {
  /**
   * matches() needs the whole header to fit. The header must start with the fixed prefix followed
   * by one of the three platform words, all case-sensitive; the same text anywhere other than the
   * start gives false.
   */
  private final static Pattern MOBILE_AGENT_PATTERN = Pattern.compile("^Appian(Android|IOS|BB).*");
  private final static String AGENT_HEADER="User-Agent";

  @Override
  public void onRequest(HttpServletRequest httpServletRequest, Span span) {
    boolean isMobile = isMobileRequest(httpServletRequest);
    span.setTag("isMobile", isMobile);
  }

  @Override
  public void onResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Span span) {

  }

  @Override
  public void onError(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Throwable exception, Span span) {

  }

  @Override
  public void onTimeout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, long timeout, Span span) {

  }

  boolean isMobileRequest(HttpServletRequest httpServletRequest) {
    String headerValue = httpServletRequest.getHeader(AGENT_HEADER);
    // A missing or blank header returns false before matcher is reached, so a null header never
    // gets to the pattern.
    if (StringUtils.isBlank(headerValue)) {
      return false;
    }

    return MOBILE_AGENT_PATTERN.matcher(headerValue).matches();
  }


}
