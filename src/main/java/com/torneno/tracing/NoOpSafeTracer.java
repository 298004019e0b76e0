package com.torneno.tracing;

/** A SafeTracer that does nothing. */
public enum NoOpSafeTracer implements SafeTracer {
  INSTANCE;

  private static final CloseableSpan NOOP_SPAN = () -> {};

  @Override
  public CloseableSpan createCloseableSpan(String operationName) {
    return NOOP_SPAN;
  }

  @Override
  public void setTag(Enum<?> key, String value) {}

  @Override
  public void addLog(Exception e) {}
}
