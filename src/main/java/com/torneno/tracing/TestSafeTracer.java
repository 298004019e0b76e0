package com.torneno.tracing;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes every call on to the wrapped SafeTracer and tracks the spans opened through it that are
 * not yet closed, so tests can check that their spans are closed.
 */
public class TestSafeTracer implements SafeTracer {

  private final SafeTracer safeTracer;
  private final List<String> openSpans = new ArrayList<>();

  public TestSafeTracer(SafeTracer safeTracer) {
    this.safeTracer = safeTracer;
  }

  @Override
  public CloseableSpan createCloseableSpan(String operationName) {
    CloseableSpan span = safeTracer.createCloseableSpan(operationName);
    synchronized (openSpans) {
      openSpans.add(operationName);
    }
    return () -> {
      span.close();
      synchronized (openSpans) {
        openSpans.remove(openSpans.lastIndexOf(operationName));
      }
    };
  }

  @Override
  public void setTag(Enum<?> key, String value) {
    safeTracer.setTag(key, value);
  }

  @Override
  public void addLog(Exception e) {
    safeTracer.addLog(e);
  }

  /**
   * The operation names of the spans opened and not yet closed, oldest first.
   */
  public List<String> getOpenSpans() {
    synchronized (openSpans) {
      return new ArrayList<>(openSpans);
    }
  }
}
