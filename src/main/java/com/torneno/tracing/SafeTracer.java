package com.torneno.tracing;

/**
 * Tracing calls that only set allow-listed tags and never throw into the caller.
 */
public interface SafeTracer {

  /**
   * Starts a span as a child of the active one and activates it until the result is closed.
   */
  CloseableSpan createCloseableSpan(String operationName);

  /**
   * Sets the tag named key.name() on the active span; keys outside the allow list are not set.
   */
  void setTag(Enum<?> key, String value);

  /**
   * Logs the exception on the active span as an error event.
   */
  void addLog(Exception e);
}
