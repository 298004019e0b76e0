package com.torneno.example;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.internal.NoOpFeatureToggleClient;
import com.torneno.monitoring.prometheus.HttpResponseMetricsFilter;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.stubs.JaegerCollectorStandIn;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingConfiguration;
import com.torneno.tracing.TracingSpringConfig;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.tracing.web.AppianTracingFilter;
import com.torneno.tracing.web.TracingUserUuidFilter;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.StringWriter;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host application's part: a Spring context on TracingSpringConfig with tracing switched
 * on, an embedded servlet container with the library's filters, a few requests, one span of its
 * own; then prints what the Jaeger collector stand-in received and the library's metrics.
 */
public final class TracingExample {

  private TracingExample() {}

  public static void main(String[] args) throws Exception {
    JaegerCollectorStandIn collector = JaegerCollectorStandIn.start();
    System.setProperty(TracingConfiguration.TRACING_CONF_PREFIX + "." + TracingConfiguration.COLLECTOR,
        "jaeger:" + collector.getPort());

    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.register(TracingSpringConfig.class);
    context.registerBean(FeatureToggleClient.class, () -> new NoOpFeatureToggleClient(
        Collections.singletonList(new FeatureToggleDefinition("ae.pare.tracing.enabled", true))));
    context.registerBean(SpringSecurityContext.class, () -> new TracingUserUuidFilter.NoOpSpringSecurityContext() {
      @Override
      public boolean isSecurityContextPopulated() {
        return true;
      }

      @Override
      public String getCurrentUserUuid() {
        return "0a1b2c3d-user";
      }
    });
    context.refresh();

    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    for (Filter filter : new Filter[] {new HttpResponseMetricsFilter(),
        context.getBean(AppianTracingFilter.class), context.getBean(TracingUserUuidFilter.class)}) {
      handler.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    handler.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true);
        response.setStatus(request.getServletPath().endsWith("/fail") ? 500 : 200);
      }
    }), "/");
    server.setHandler(handler);
    server.start();

    String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String[][] requests = {
        {"/suite/rest/sites/home/D6JMim/page/tasks", "Mozilla/5.0"},
        {"/suite/webapi/orders", "Mozilla/5.0"},
        {"/suite/rest/sites/home/D6JMim/page/news", "AppianAndroid/24.1"},
        {"/suite/webapi/fail", "Mozilla/5.0"},
    };
    for (String[] request : requests) {
      HttpResponse<String> response = client.send(
          HttpRequest.newBuilder(URI.create(base + request[0])).header("User-Agent", request[1]).build(),
          HttpResponse.BodyHandlers.ofString());
      System.out.println("GET " + request[0] + " -> " + response.statusCode());
    }

    SafeTracer safeTracer = context.getBean(SafeTracer.class);
    try (CloseableSpan span = safeTracer.createCloseableSpan("Example - Own span")) {
      safeTracer.setTag(AllowedStringTags.taskId, "42");
    }

    server.stop();
    // closing the tracer flushes its spans to the collector
    context.close();

    System.out.println("Spans received by the Jaeger collector stand-in:");
    collector.getSpans().forEach(span -> System.out.println("  " + span));
    collector.close();

    StringWriter metrics = new StringWriter();
    TextFormat.write004(metrics, CollectorRegistry.defaultRegistry.metricFamilySamples());
    System.out.println("Metrics:");
    for (String line : metrics.toString().split("\n")) {
      if (line.startsWith("appian_") || line.startsWith("jaeger_")) {
        System.out.println("  " + line);
      }
    }
  }
}
