/*
 * Checks how TracingConfiguration reads system properties under its prefix. Batch settings fall
 * back to defaults on bad input, and the export batch is limited by the queue size. The collector
 * address must accept a connection and gets port 443 when none is given. Debug flags are kept per
 * context, and the watch list resolves its entries against rule and function repositories. Every
 * prefixed property is removed after each test, so no setting carries over.
 */
package com.torneno.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.ExpressionEnvironment;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TracingConfigurationTest {

  private static final String PREFIX = TracingConfiguration.TRACING_CONF_PREFIX + ".";
  private final TracingConfiguration configuration = new TracingConfiguration();

  private static void set(String key, String value) {
    System.setProperty(PREFIX + key, value);
  }

  @AfterEach
  void clearSettings() {
    // stringPropertyNames returns a set not backed by the properties, so clearing entries while
    // streaming it is allowed.
    System.getProperties().stringPropertyNames().stream()
        .filter(name -> name.startsWith(PREFIX)).forEach(System::clearProperty);
  }

  @Test
  void batchSettingsFallBackToTheirDefaults() {
    assertEquals(4096, configuration.getBatchSpanProcessorMaxQueueSize());
    assertEquals(1024, configuration.getBatchSpanProcessorMaxExportBatchSize());
    assertEquals(20000L, configuration.getBatchSpanProcessorExporterTimeoutInMillis());

    set(TracingConfiguration.BATCH_SPAN_PROCESSOR_MAX_QUEUE_SIZE, "many");
    set(TracingConfiguration.BATCH_SPAN_PROCESSOR_MAX_EXPORT_BATCH_SIZE, "0");
    set(TracingConfiguration.BATCH_SPAN_PROCESSOR_EXPORTER_TIMEOUT_IN_MILLIS, "-1");
    // An unparsable queue size, a zero batch size and a negative timeout each give the same
    // defaults as leaving them unset.
    assertEquals(4096, configuration.getBatchSpanProcessorMaxQueueSize());
    assertEquals(1024, configuration.getBatchSpanProcessorMaxExportBatchSize());
    assertEquals(20000L, configuration.getBatchSpanProcessorExporterTimeoutInMillis());
  }

  @Test
  void exportBatchIsCappedAtTheQueueSize() throws Exception {
    set(TracingConfiguration.BATCH_SPAN_PROCESSOR_MAX_QUEUE_SIZE, "512");
    // Only the queue size is set, to 512, which is below the default batch of 1024, so the batch
    // is cut to 512. The check reads the provider's text form.
    OpenTelemetrySdk sdk = AppianOpenTelemetrySdk.getOpenTelemetrySdk("jaeger:14250", configuration);
    assertTrue(sdk.getSdkTracerProvider().toString().contains("maxExportBatchSize=512"));
    sdk.close();
  }

  @Test
  void collectorMustConnectAndDefaultsToPort443() throws Exception {
    set(TracingConfiguration.COLLECTOR, "nowhere.invalid");
    // The host name cannot resolve, so the lookup fails. The message quotes the address with :443
    // appended, since no port was given.
    IOException error = assertThrows(IOException.class, configuration::getCollector);
    assertTrue(error.getMessage().endsWith("\"nowhere.invalid:443\""), error.getMessage());

    // A listening loopback socket lets the connection succeed, and the configured text comes back
    // unchanged.
    try (ServerSocket collector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      set(TracingConfiguration.COLLECTOR, "jaeger:" + collector.getLocalPort());
      assertEquals("jaeger:" + collector.getLocalPort(), configuration.getCollector());
    }
  }

  @Test
  void debugFlagIsPerContext() {
    set(TracingConfiguration.DEBUG_ENABLED + ".records", "true");
    // The key is the debug key, a dot, then the context name, so enabling records leaves tasks
    // false.
    assertTrue(configuration.getTracingContextDeubgEnabled("records"));
    assertFalse(configuration.getTracingContextDeubgEnabled("tasks"));
  }

  @Test
  void watchListResolvesRulesAndFunctions() {
    RuleRepository rules = new RuleRepository()
        .add(new Rule(new Id(Domain.RULE, "myRule"), "uuid-1"))
        .add(new Rule(new Id(Domain.getDomain("sys"), "sysRule"), "uuid-2"));
    FunctionRepository functions = new FunctionRepository().add("sum", () -> "SUM");
    AppianScriptContext context = new AppianScriptContext(new ExpressionEnvironment(rules, functions));

    // An unset watch list and an empty one both watch nothing.
    assertTrue(configuration.getWatchedTraceSet(context).isEmpty());
    assertTrue(TracingConfiguration.WatchListParser.parseWatchList("", context).isEmpty());

    // a rule UUID, domain!name (also a function URN), a rule name, a function name, a function URN
    // and a name that matches nothing
    set(TracingConfiguration.WATCH_LIST, "uuid-2,#\"sys!sysRule\",myRule,sum,fn!Concat,unknown");
    // The expected set is built as follows. uuid-2 is kept as given, and sys!sysRule gives
    // sysrule. myRule resolves to its UUID, uuid-1. sum and fn!Concat give lowercased function
    // names, and unknown is dropped.
    assertEquals(new HashSet<>(Arrays.asList("uuid-2", "sysrule", "uuid-1", "sum", "concat")),
        configuration.getWatchedTraceSet(context));
  }
}
