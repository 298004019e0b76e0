package com.torneno.tracing.common;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;
import com.google.common.annotations.VisibleForTesting;

import io.prometheus.client.Counter;

import java.util.function.Function;

/**
 * A class acting as a tracer and error counter for specific services. Sets a given string tag on a newly created
 * span, and increments an error counter when an exception is thrown by the wrapped fn.
 */
public class GenericServiceErrorTracer {

  private final SafeTracer tracer;
  private final AllowedStringTags contextKey;
  private final String span;
  private final Counter errorCounter;

  /**
   * @param contextKey Used as a tag for the span.
   * @param span Used as name for new span.
   */
  public GenericServiceErrorTracer(SafeTracer tracer, AllowedStringTags contextKey, String subsystem, String span, String errorName, String errorHelpText) {
    // Registers the counter as appian_<subsystem>_<errorName> in the default registry; building
    // two instances with the same subsystem and name fails on the duplicate registration.
    this(tracer,contextKey,span,Counter.build()
      .namespace("appian")
      .subsystem(subsystem)
      .name(errorName)
      .help(errorHelpText + OldMetricsHandlerUtil.provideRenameSuffix("appian", subsystem, errorName))
      .register());
  }

  @VisibleForTesting
  protected GenericServiceErrorTracer(SafeTracer tracer, AllowedStringTags contextKey, String span, Counter errorCounter) {
    this.tracer = tracer;
    this.contextKey = contextKey;
    this.span = span;
    this.errorCounter = errorCounter;
  }

  /**
   * The span is closed after errorFn runs, so an exception rethrown by errorFn still leaves the
   * span tagged, logged and closed.
   */
  public <E extends Exception> void trace(String contextId, ThrowingRunnable<E> toWrap, ThrowingConsumer<Exception, E> errorFn) throws E {
    try (CloseableSpan traceScope = tracer.createCloseableSpan(span)) {
      setTag(contextKey, contextId);
      try{
        toWrap.run();
      }
      catch (Exception e){
        traceException(e);
        errorFn.accept(e);
      }
    }
  }


  /**
   * @param contextId contextId to be set to a tag.
   * @param toWrap Clause to be traced.
   * @param errorFn Behavior to be taken if an exception is thrown.
   */
  public <T, E extends Exception> T trace(String contextId, ThrowingSupplier<T, E> toWrap, Function<Exception, T> errorFn){
    try (CloseableSpan traceScope = tracer.createCloseableSpan(span)) {
      setTag(contextKey, contextId);
      try{
       return toWrap.get();
      }
      catch (Exception e){
        traceException(e);
        return errorFn.apply(e);
      }
    }
  }

  public void setTag(AllowedStringTags key, String value){
    this.tracer.setTag(key, value);
  }

  /**
   * Counts an error without logging anything on the span.
   */
  public void incrementErrorCounter(){
    errorCounter.inc();
  }

  /**
   * The counter is incremented even when e is null; only the span log is skipped.
   */
  public void traceException(Exception e){
    if(e != null){
      tracer.addLog(e);
    }
    errorCounter.inc();
  }

  @FunctionalInterface
  public interface ThrowingRunnable<E extends Exception> {
    void run() throws E;
  }

  @FunctionalInterface
  public interface ThrowingSupplier<T, E extends Exception> {
    T get() throws E;
  }

  @FunctionalInterface
  public interface ThrowingConsumer<T, E extends Exception> {
    void accept(T t) throws E;
  }

}
