/*
 * Builds an OpenTelemetry SDK that sends spans to a Jaeger gRPC collector and exposes metrics
 * through a Prometheus collector. It reads the batch limits from the given configuration and
 * lowers the export batch size if needed. It then builds one meter provider, shared by the batch
 * span processor and the SDK, followed by a tracer provider, and finally adds Jaeger and W3C
 * context propagation. The resource attributes are computed once at class load from server data.
 * Each call builds a fresh exporter and fresh providers, and nothing is cached between calls.
 */
package com.torneno.tracing;

import com.torneno.core.configuration.PortableTracingConfiguration;
import com.torneno.suite.ServerDataConfiguration;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.contrib.metrics.prometheus.clientbridge.PrometheusCollector;
import io.opentelemetry.exporter.jaeger.JaegerGrpcSpanExporter;
import io.opentelemetry.extension.trace.propagation.JaegerPropagator;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

public final class AppianOpenTelemetrySdk {

  private static ServerDataConfiguration serverDataConfiguration = new ServerDataConfiguration();
  private static final String APPIAN_VERSION = serverDataConfiguration.getAppianVersion();
  private static final String SITE_NAME = String.valueOf(serverDataConfiguration.getHostAndPort());
  private static final String SERVICE_NAME = "WebApp";

  private AppianOpenTelemetrySdk() {}

  /**
   * The site attribute keeps only the text before the first dot of the host and port, e.g.
   * mysite.example.com:8443 gives mysite. A host without dots keeps its port, e.g. localhost:8080
   * stays whole.
   */
  private static final Resource serviceNameResource =
      Resource.create(
          Attributes.of(
              ResourceAttributes.SERVICE_NAME,
              SERVICE_NAME,
              AttributeKey.stringKey("version"),
              APPIAN_VERSION,
              AttributeKey.stringKey("site"),
              SITE_NAME.split("\\.")[0]));

  public static OpenTelemetrySdk getOpenTelemetrySdk(
      String collector, PortableTracingConfiguration tracingConfiguration)
      throws URISyntaxException {
    // The collector string is parsed before anything is built, so a malformed value fails with
    // URISyntaxException and no exporter or provider is created.
    URI collectorURI = new URI(collector);
    long batchSpanProcessorExporterTimeoutInMillis =
        tracingConfiguration.getBatchSpanProcessorExporterTimeoutInMillis();
    int batchSpanProcessorMaxQueueSize = tracingConfiguration.getBatchSpanProcessorMaxQueueSize();
    int batchSpanProcessorMaxExportBatchSize =
        tracingConfiguration.getBatchSpanProcessorMaxExportBatchSize();
    // The export batch may not exceed the queue, so it is clamped, e.g. a queue of 512 with a
    // batch of 1024 exports in batches of 512. The clamp is only logged at debug level.
    if (batchSpanProcessorMaxExportBatchSize > batchSpanProcessorMaxQueueSize) {
      if (TracingConfiguration.LOG.isDebugEnabled()) {
        TracingConfiguration.LOG.debug(
            "Integer configuration property: batch_span_processor.max_export_batch_size must "
                + "be smaller or equal to batch_span_processor.max_queue_size"
                + "Setting it to the value of batch_span_processor.max_queue_size");
      }
      batchSpanProcessorMaxExportBatchSize = batchSpanProcessorMaxQueueSize;
    }
    PrometheusCollector prometheusCollector = PrometheusCollector.create();
    SdkMeterProvider meterProvider =
        SdkMeterProvider.builder()
            .setResource(Resource.getDefault().merge(serviceNameResource))
            .registerMetricReader(prometheusCollector)
            .build();

    String endpoint;
    // the "jaeger" scheme is sent over plain http, everything else over https
    if (collectorURI.getScheme().equals("jaeger")) {
      endpoint = "http://" + collector;
    } else {
      endpoint = "https://" + collector;
    }
    // The exporter has its own fixed 20 second timeout per export, separate from the processor's
    // configurable exporter timeout (20000 ms when unset).
    JaegerGrpcSpanExporter jaegerExporter =
        JaegerGrpcSpanExporter.builder().setEndpoint(endpoint).setTimeout(20L, TimeUnit.SECONDS).build();
    BatchSpanProcessor batchSpanProcessor =
        BatchSpanProcessor.builder(jaegerExporter)
            .setExporterTimeout(
                batchSpanProcessorExporterTimeoutInMillis, TimeUnit.MILLISECONDS)
            .setMaxQueueSize(batchSpanProcessorMaxQueueSize)
            .setMaxExportBatchSize(batchSpanProcessorMaxExportBatchSize)
            .setMeterProvider(meterProvider)
            .build();
    // With a parent-based always-on sampler, every root span is sampled and every child span
    // follows its parent's sampled flag.
    SdkTracerProvider tracerProvider =
        SdkTracerProvider.builder()
            .addSpanProcessor(batchSpanProcessor)
            .setResource(Resource.getDefault().merge(serviceNameResource))
            .setSampler(Sampler.parentBased(Sampler.alwaysOn()))
            .build();
    // The composite propagator injects both Jaeger and W3C trace headers into carriers and applies
    // each propagator in turn when extracting.
    OpenTelemetrySdk openTelemetry =
        OpenTelemetrySdk.builder()
            .setPropagators(
                ContextPropagators.create(
                    TextMapPropagator.composite(
                        JaegerPropagator.getInstance(), W3CTraceContextPropagator.getInstance())))
            .setTracerProvider(tracerProvider)
            .setMeterProvider(meterProvider)
            .build();

    return openTelemetry;
  }
}
