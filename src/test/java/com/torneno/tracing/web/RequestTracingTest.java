/*
 * Checks web request tracing. The tracing filter and TracingUserUuidFilter, taken from a Spring
 * context, trace a request in a span named after its servlet path. That span is tagged with the
 * method, status, mobile flag and user. TracingFilterOperationNameWriter maps paths to names, and
 * UserAgentFilterSpanDecorator recognises mobile agents. The user filter tags the user only when
 * both a session and a populated security context exist. Each span is read back from an in-memory
 * exporter.
 */
package com.torneno.tracing.web;

import static com.torneno.tracing.InMemoryTracing.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.InMemoryTracing;
import com.torneno.tracing.NoOpSafeTracer;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.SafeTracerImpl;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.TracingSpringConfig;
import com.torneno.tracing.allow.AllowedStringTags;

import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentracing.Tracer;

import java.util.Arrays;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class RequestTracingTest {

  /** The host's security context for a signed-in user, or for nobody. */
  private static SpringSecurityContext signedIn(boolean populated) {
    // Overrides only the populated check and the user lookup; the lookup always answers user-1.
    return new TracingUserUuidFilter.NoOpSpringSecurityContext() {
      @Override
      public boolean isSecurityContextPopulated() {
        return populated;
      }

      @Override
      public String getCurrentUserUuid() {
        return "user-1";
      }
    };
  }

  private static MockHttpServletRequest request(String servletPath) {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", servletPath);
    // Sets the request URI and the servlet path to the same value, so whichever one a component
    // reads, it sees the path.
    request.setServletPath(servletPath);
    return request;
  }

  @Test
  void tracesARequestThroughTheContextsFilters() throws Exception {
    InMemoryTracing tracing = new InMemoryTracing();
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // The test's tracer and a signed-in security context are registered before the configuration
      // class, so the context is built with these beans present.
      context.registerBean("tracer", Tracer.class, () -> tracing.tracer);
      context.registerBean(SpringSecurityContext.class, () -> signedIn(true));
      context.register(TracingSpringConfig.class);
      context.refresh();

      MockHttpServletRequest request = request("/suite/webapi/orders");
      // A mobile user agent and a session are what make the isMobile and userUuid tags appear.
      request.addHeader("User-Agent", "AppianIOS/24.1");
      request.setSession(new MockHttpSession());
      // The servlet at the end of the chain sets status 201, which the span records as its status
      // code.
      new MockFilterChain(new HttpServlet() {
        @Override
        public void service(ServletRequest req, ServletResponse res) {
          ((HttpServletResponse) res).setStatus(201);
        }
      }, context.getBean(AppianTracingFilter.class), context.getBean(TracingUserUuidFilter.class))
          .doFilter(request, new MockHttpServletResponse());
      // read before the context closes the tracer, which clears the spans it kept
      SpanData span = tracing.finished("WebApi");
      assertEquals("true", tag(span, "isMobile"));
      assertEquals("GET", tag(span, "http.method"));
      assertEquals("201", tag(span, "http.status_code"));
      assertEquals("user-1", tag(span, "userUuid"));
      // The full URL is not recorded as a tag.
      assertNull(tag(span, "http.url"));
    } finally {
      TracingHelper.setWrapper(NoOpSafeTracer.INSTANCE);
    }
  }

  @Test
  void namesOperationsFromThePath() {
    // Each pair is a servlet path and its expected operation name. A path matching no known
    // section, and a null path, fall back to the method, GET.
    String[][] cases = {
        {"/suite/rest/task/42", "Tempo/Sites - Task"},
        {"/suite/rest/sites/s/D6JMim/p/tasks", "Tempo - Tasks"},
        {"/suite/rest/sites/s/D6JMim/p/inbox", "Tempo"},
        {"/suite/rest/sites/s/orders/p/q/records", "Sites - Records"},
        {"/suite/rest/sites/s", "GET"},
        {"/suite/rest/a/b/c/design/x", "Design"},
        {"/suite/webapi/orders", "WebApi"},
        {null, "GET"},
    };
    for (String[] c : cases) {
      assertEquals(c[1], TracingFilterOperationNameWriter.getOperationName(request(c[0])), c[0]);
    }
  }

  @Test
  void tellsMobileAgents() {
    UserAgentFilterSpanDecorator decorator = new UserAgentFilterSpanDecorator();
    // Only agents that start with the prefix tested in the assertion count as mobile; a blank
    // agent and a browser agent do not.
    for (String agent : new String[] {"AppianAndroid/1", "AppianIOS/2", "AppianBB/3", " ", "Mozilla/5.0"}) {
      MockHttpServletRequest request = request("/");
      request.addHeader("User-Agent", agent);
      assertEquals(agent.startsWith("Appian"), decorator.isMobileRequest(request), agent);
    }
  }

  @Test
  void tagsTheUserOnlyWithASessionAndAPopulatedContext() throws Exception {
    InMemoryTracing tracing = new InMemoryTracing();
    SafeTracer safeTracer = new SafeTracerImpl(tracing.tracer, () -> false, c -> false,
        Arrays.asList(AllowedStringTags.values()));
    // Each pair is whether a session exists and whether the context is populated; only the last
    // pair, both true, should get the user tag.
    boolean[][] cases = {{false, true}, {true, false}, {true, true}};
    for (boolean[] c : cases) {
      String name = "session " + c[0] + ", populated " + c[1];
      MockHttpServletRequest request = request("/suite/tempo");
      if (c[0]) {
        request.setSession(new MockHttpSession());
      }
      MockFilterChain chain = new MockFilterChain();
      // The filter runs inside an open span, and that span receives the user tag. The span is
      // finished when the block ends, so it can be read back.
      try (CloseableSpan span = safeTracer.createCloseableSpan(name)) {
        new TracingUserUuidFilter(signedIn(c[1]), safeTracer).doFilter(request, new MockHttpServletResponse(), chain);
      }
      // The chain is reached in every case, so the filter never stops the request even when it
      // adds no tag.
      assertNotNull(chain.getRequest(), name);
      assertEquals(c[0] && c[1], "user-1".equals(tag(tracing.finished(name), "userUuid")), name);
    }
  }
}
