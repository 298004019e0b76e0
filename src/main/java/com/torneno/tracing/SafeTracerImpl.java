package com.torneno.tracing;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.log.Fields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SafeTracer over an OpenTracing tracer. Tags are set only for keys in the allow list, and only
 * when a span is active; nothing is thrown into the caller for a key outside the list. The debug
 * suppliers are taken for the wiring's sake; no member here reads them.
 */
public class SafeTracerImpl implements SafeTracer {
  private static final Logger LOG = LoggerFactory.getLogger(SafeTracerImpl.class);

  private final Tracer tracer;
  private final List<Enum<?>> allowableTagKeys;

  public SafeTracerImpl(
      Tracer tracer,
      Supplier<Boolean> booleanDebugSupplier,
      Function<String, Boolean> booleanContextDebugSupplier,
      List<Enum<?>> allowableTagKeys) {
    this.tracer = tracer;
    this.allowableTagKeys = allowableTagKeys;
  }

  @Override
  public CloseableSpan createCloseableSpan(String operationName) {
    // buildSpan makes the new span a child of the active one
    Span span = tracer.buildSpan(operationName).start();
    Scope scope = tracer.activateSpan(span);
    return () -> {
      scope.close();
      span.finish();
    };
  }

  @Override
  public void setTag(Enum<?> key, String value) {
    if (!allowableTagKeys.contains(key)) {
      LOG.debug("Tag key " + key + " is not allowed; the tag is not set");
      return;
    }
    Span span = tracer.activeSpan();
    if (span != null) {
      span.setTag(key.name(), value);
    }
  }

  @Override
  public void addLog(Exception e) {
    Span span = tracer.activeSpan();
    if (span != null) {
      Map<String, Object> fields = new HashMap<>();
      fields.put(Fields.EVENT, "error");
      fields.put(Fields.ERROR_OBJECT, e);
      span.log(fields);
    }
  }
}
