/*
 * A servlet filter that tags a user UUID through SafeTracer. It only tags when the request already
 * has a session, the security context is populated and the UUID is non-null. The request is passed
 * down the chain in every case. The nested no-op context is the fallback used when no security
 * context bean exists: it reports an unpopulated context, so the filter never tags.
 */
package com.torneno.tracing.web;

import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.filter.GenericFilterBean;

public class TracingUserUuidFilter extends GenericFilterBean {
  private final SpringSecurityContext springSecurityContext;
  private final SafeTracer safeTracer;

  public TracingUserUuidFilter(SpringSecurityContext springSecurityContext, SafeTracer safeTracer) {
    this.springSecurityContext = springSecurityContext;
    this.safeTracer = safeTracer;
  }

  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
    // The cast assumes an HTTP request; any other request type fails with ClassCastException.
    HttpServletRequest httpRequest = (HttpServletRequest)request;
    // Passing false returns null instead of creating a session, so this filter never starts a
    // session for an anonymous request.
    HttpSession session = httpRequest.getSession(false);
    if (session != null && this.springSecurityContext.isSecurityContextPopulated()) {
      String currentUserUuid = this.springSecurityContext.getCurrentUserUuid();
      if (currentUserUuid != null) {
        this.safeTracer.setTag(AllowedStringTags.userUuid, currentUserUuid);
      }
    }
    // This call sits outside the checks, so requests without a session or user still continue,
    // just untagged.
    chain.doFilter(request, response);
  }

  // Security context that is never populated; every other operation is unsupported.
  public static class NoOpSpringSecurityContext implements SpringSecurityContext {
    @Override
    public boolean isSecurityContextPopulated() {
      return false;
    }

    @Override
    public String getCurrentUserUuid() {
      return null;
    }

    /**
     * Only the populated check and the UUID lookup give answers here. Every other method throws,
     * so this context is fit only for the tagging path above.
     */
    public String getCurrentUsername() {
      throw new UnsupportedOperationException();
    }

    public <T> T runAsAdmin(Callable<T> c) {
      throw new UnsupportedOperationException();
    }

    public void runAsAdmin(Runnable r) {
      throw new UnsupportedOperationException();
    }

    public <T> T runAsAdminWithAppianException(Callable<T> c)
        throws AppianException {
      throw new UnsupportedOperationException();
    }

    public <T> T runAs(String username, Callable<T> c) {
      throw new UnsupportedOperationException();
    }
  }
}
