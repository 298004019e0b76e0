package com.torneno.monitoring.prometheus;

import static com.torneno.monitoring.prometheus.Samples.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HttpResponseMetricsFilterTest {

  private static final HttpResponseMetricsFilter FILTER = new HttpResponseMetricsFilter();
  private static final String RESPONSES = "appian_tomcat_http_responses_total";
  private static final String LABELED_COUNT = "appian_tomcat_labeled_http_responses_latency_seconds_count";

  private static void serve(String path, int status) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
    request.setServletPath(path);
    new MockFilterChain(new HttpServlet() {
      @Override
      public void service(ServletRequest req, ServletResponse res) {
        ((HttpServletResponse) res).setStatus(status);
      }
    }, FILTER).doFilter(request, new MockHttpServletResponse());
  }

  @Test
  void countsResponsesByStatusClassAtTheBoundsAndByRequestType() throws Exception {
    int[] statuses = {199, 200, 299, 300, 399, 400, 499, 500};
    String[] classes = {"1xx", "2xx", "2xx", "3xx", "3xx", "4xx", "4xx", "5xx"};
    for (int i = 0; i < statuses.length; i++) {
      double before = value(RESPONSES, "category", classes[i]);
      serve("/suite/tempo", statuses[i]);
      assertEquals(before + 1, value(RESPONSES, "category", classes[i]), "status " + statuses[i]);
    }

    String[][] types = {{"/suite/healthz", "system"}, {"/suite/webapi/orders", "unattended"},
        {"/suite/sites/home", "attended"}};
    for (String[] type : types) {
      double before = value(LABELED_COUNT, "type", type[1], "status", "2xx");
      serve(type[0], 204);
      assertEquals(before + 1, value(LABELED_COUNT, "type", type[1], "status", "2xx"), type[0]);
    }
  }

  @Test
  void passesNonHttpRequestsOnUncounted() throws Exception {
    double before = value("appian_tomcat_http_responses_latency_seconds_count");
    AtomicBoolean passedOn = new AtomicBoolean();
    FILTER.doFilter(new ServletRequestWrapper(new MockHttpServletRequest()),
        new ServletResponseWrapper(new MockHttpServletResponse()), (req, res) -> passedOn.set(true));
    assertTrue(passedOn.get());
    assertEquals(before, value("appian_tomcat_http_responses_latency_seconds_count"));
  }
}
