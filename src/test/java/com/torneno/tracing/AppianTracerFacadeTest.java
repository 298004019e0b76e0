/*
 * Checks the tracing facade's three behaviours. While its feature toggle is on, it exports spans
 * to a Jaeger gRPC collector. While the toggle is off, or the collector cannot be reached, it acts
 * as a no-op tracer, and it counts each distinct fall-back once in a Prometheus counter. The
 * collector address comes from a system property that tests set and the after-each hook clears.
 * The facade refreshes its state after a short period, so probes sleep first. DebugTracerFacade is
 * checked against its toggle supplier as well.
 */
package com.torneno.tracing;

import static com.torneno.monitoring.prometheus.Samples.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.internal.NoOpFeatureToggleClient;
import com.torneno.monitoring.prometheus.TracerMetrics;
import com.torneno.stubs.JaegerCollectorStandIn;

import io.opentracing.Tracer;
import io.opentracing.noop.NoopSpan;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppianTracerFacadeTest {

  private static final String COLLECTOR = "conf.tracing.collector";

  /**
   * Builds a facade whose toggle client answers only the tracing toggle, with the given value. The
   * 1 ms refresh period means a changed setting is seen after a brief sleep.
   */
  private static AppianTracerFacade facade(boolean tracingEnabled) {
    return new AppianTracerFacade(
        new NoOpFeatureToggleClient(Collections.singletonList(
            new FeatureToggleDefinition(AppianTracerFacade.TRACING_FEATURE_TOGGLE, tracingEnabled))),
        new TracingConfiguration(), new TracerMetrics(), Duration.ofMillis(1));
  }

  /**
   * Returns whether a span started now is the no-op span.
   */
  private static boolean isNoop(Tracer tracer) throws InterruptedException {
    Thread.sleep(5); // past the refresh period
    return tracer.buildSpan("probe").start() instanceof NoopSpan;
  }

  @AfterEach
  void clearCollector() {
    System.clearProperty(COLLECTOR);
  }

  @Test
  void exportsFinishedSpansToTheCollectorWhenTheToggleIsOn() throws Exception {
    try (JaegerCollectorStandIn collector = JaegerCollectorStandIn.start()) {
      System.setProperty(COLLECTOR, "jaeger:" + collector.getPort());
      AppianTracerFacade tracer = facade(true);
      // The started-spans counter is shared across the JVM, so the test compares against a reading
      // taken first rather than an absolute number.
      double started = value("jaeger_tracer_started_spans_total");
      tracer.buildSpan("Facade span").withTag("isMobile", true).start().finish();
      // The collector is read only after close(); the assertions rely on the span having arrived
      // by then. The boolean tag arrives as the text true.
      tracer.close();
      assertEquals(started + 1, value("jaeger_tracer_started_spans_total"));
      assertEquals("Facade span", collector.getSpans().get(0).getOperationName());
      assertEquals("true", collector.getSpans().get(0).getTags().get("isMobile"));
    }
  }

  @Test
  void isNoopWhileTheToggleIsOff() throws Exception {
    assertTrue(isNoop(facade(false)));
  }

  @Test
  void fallsBackToNoopAndCountsEachDistinctBadCollectorOnce() throws Exception {
    String resets = "jaeger_tracer_reset_to_noop_due_to_error_total";
    double before = value(resets);
    // No collector property is set here, so the facade falls back to no-op. Probing twice still
    // counts one reset, because the same bad setting is counted once.
    AppianTracerFacade tracer = facade(true);
    assertTrue(isNoop(tracer));
    assertTrue(isNoop(tracer));
    assertEquals(before + 1, value(resets));

    // Binding port 0 and then closing the socket leaves a loopback port with nothing listening.
    // That gives a second, distinct bad address, which adds exactly one more reset.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    System.setProperty(COLLECTOR, "jaeger:" + closedPort);
    assertTrue(isNoop(tracer));
    assertTrue(isNoop(tracer));
    assertEquals(before + 2, value(resets));
  }

  @Test
  void debugFacadePassesCallsOnOnlyWhileItsToggleIsTrue() {
    Tracer tracer = new InMemoryTracing().tracer;
    // A supplier answering true passes spans through; false and null both yield the no-op span.
    assertFalse(new DebugTracerFacade(tracer, () -> Boolean.TRUE).buildSpan("d").start() instanceof NoopSpan);
    assertTrue(new DebugTracerFacade(tracer, () -> Boolean.FALSE).buildSpan("d").start() instanceof NoopSpan);
    assertTrue(new DebugTracerFacade(tracer, () -> null).buildSpan("d").start() instanceof NoopSpan);
  }
}
