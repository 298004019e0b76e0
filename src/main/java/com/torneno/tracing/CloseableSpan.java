package com.torneno.tracing;

/**
 * A started and activated span, meant for try-with-resources; closing it ends the span.
 */
public interface CloseableSpan extends AutoCloseable {

  @Override
  void close();
}
