package com.torneno.tracing;

/**
 * Static access to the installed SafeTracer for call sites that are not wired by Spring; the
 * no-op tracer until one is set.
 */
public final class TracingHelper {

  private static volatile SafeTracer wrapper = NoOpSafeTracer.INSTANCE;

  private TracingHelper() {}

  public static void setWrapper(SafeTracer safeTracer) {
    wrapper = safeTracer;
  }

  public static CloseableSpan createCloseableSpan(String operationName) {
    return wrapper.createCloseableSpan(operationName);
  }

  public static void setTag(Enum<?> key, String value) {
    wrapper.setTag(key, value);
  }

  public static void addLog(Exception e) {
    wrapper.addLog(e);
  }
}
