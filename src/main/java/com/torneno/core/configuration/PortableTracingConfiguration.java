package com.torneno.core.configuration;

import java.io.IOException;

/** The tracing settings the OpenTelemetry SDK is built from. */
public interface PortableTracingConfiguration {

  int getBatchSpanProcessorMaxQueueSize();

  int getBatchSpanProcessorMaxExportBatchSize();

  long getBatchSpanProcessorExporterTimeoutInMillis();

  /**
   * Returns the collector as "host:port"; throws when it cannot be reached.
   */
  String getCollector() throws IOException;
}
