/*
 * Times each HTTP request passing through the servlet filter chain and records it in three
 * Prometheus metrics: an overall latency histogram, a latency histogram labeled by request
 * category and status class, and a response counter labeled by status class. doFilter measures
 * elapsed time around the rest of the chain and records in a finally block, so requests whose
 * chain throws are still counted with whatever status the response holds then. Non-HTTP requests
 * pass through untimed. The public constructor builds and registers the metrics in the default
 * registry, while the package-private one uses metrics the caller supplies.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that intercepts and times requests for use in Prometheus metrics.
 */
public class HttpResponseMetricsFilter extends GenericFilterBean {
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String TOMCAT_SUBSYS = "tomcat";

  private final Counter requestCounter;
  private final Histogram latencyHistogram;
  private final Histogram labeledLatencyHistogram;

  public HttpResponseMetricsFilter() {
    requestCounter = Counter.build().namespace(APPIAN_NAMESPACE).subsystem(TOMCAT_SUBSYS)
        .name("http_responses_total").labelNames("category")
        .help("Number of HTTP responses sent by Tomcat." +
            OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, TOMCAT_SUBSYS, "http_responses_total"))
        .register();

    // Buckets in seconds, from 0.1 s up to 2 minutes; longer responses count only in +Inf.
    latencyHistogram = Histogram.build().namespace(APPIAN_NAMESPACE).subsystem(TOMCAT_SUBSYS)
        .name("http_responses_latency_seconds").buckets(new double[] { .1, .5, 1, 5, 10, 60, 120 })
        .help(
            "Latency of HTTP responses in seconds, measured between " + "the request being received and response sent")
        .register();

    labeledLatencyHistogram = Histogram.build().namespace(APPIAN_NAMESPACE).subsystem(TOMCAT_SUBSYS)
        .name("labeled_http_responses_latency_seconds").labelNames("type", "status")
        .buckets(new double[] { .1, .5, 1, 5, 10, 60, 120 })
        .help("Categorized latency of HTTP responses in seconds, measured between the request being "
            + "received and response sent")
        .register();
  }

  /**
   * Constructor where the metrics may be passed in.
   */
  HttpResponseMetricsFilter(Counter requestCounter, Histogram latencyHistogram,
      Histogram labeledLatencyHistogram) {
    this.requestCounter = requestCounter;
    this.latencyHistogram = latencyHistogram;
    this.labeledLatencyHistogram = labeledLatencyHistogram;
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {
    // Only HTTP requests carry a status and servlet path to label by, so anything else is
    // forwarded without timing.
    if (!(servletRequest instanceof HttpServletRequest)
        || !(servletResponse instanceof HttpServletResponse)) {
      filterChain.doFilter(servletRequest, servletResponse);
      return;
    }

    HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
    HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

    // nanoTime is monotonic, so wall-clock adjustments cannot distort the measured duration.
    long startTime = System.nanoTime();
    try {
      filterChain.doFilter(httpServletRequest, httpServletResponse);
    } finally {
      observeMetrics(startTime, httpServletRequest, httpServletResponse);
    }
  }

  private void observeMetrics(long startTime, HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {
    long elapsedTime = System.nanoTime() - startTime;
    // Convert times to seconds as a double; this is standard for Prometheus.
    double durationSeconds = elapsedTime / 1_000_000_000.0;

    // The status is read after the chain has run, so it reflects what downstream code set.
    int sc = httpServletResponse.getStatus();
    String scLabel = getLabel(sc);

    String typeLabel = getTypeLabel(httpServletRequest);

    latencyHistogram.observe(durationSeconds);
    labeledLatencyHistogram.labels(typeLabel, scLabel).observe(durationSeconds);
    requestCounter.labels(scLabel).inc();
  }

  /**
   * Classes are chosen by upper bound only: 404 gives "4xx" and 302 gives "3xx"; any code of 500
   * or more, including values above 599, gives "5xx", and any below 200, including 0, gives "1xx".
   */
  private String getLabel(int statusCode) {
    if (statusCode <= 199) {
      return "1xx";
    }
    if (statusCode <= 299) {
      return "2xx";
    }
    if (statusCode <= 399) {
      return "3xx";
    }
    if (statusCode <= 499) {
      return "4xx";
    }
    return "5xx";
  }

  /**
   * Categorize HTTP requests between system, attended and unattended. Return the category.
   */
  private String getTypeLabel(HttpServletRequest request) {
    String servletPath = request.getServletPath();
    // A substring match, not a prefix match, so a path containing "/healthz" anywhere counts as
    // system; it is checked first, so a path holding both markers is system rather than
    // unattended.
    if (servletPath.contains("/healthz")) {
      return "system";
    }
    if (servletPath.contains("/webapi")) {
      return "unattended";
    }
    return "attended";
  }
}
