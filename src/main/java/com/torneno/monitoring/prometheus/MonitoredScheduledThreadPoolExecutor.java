/*
 * Extends the scheduled executor so three Prometheus gauges track its core pool size, active
 * workers and queued tasks, each under a type label taken from the threadPoolLabel given at
 * construction. The gauges are static and shared by every instance, so each executor writes only
 * its own labelled child, and two executors given the same label overwrite one another. Each
 * constructor sets starting values once the label is assigned. After that, the pool-size gauge
 * changes on setCorePoolSize, the active gauge on each task start and end, and the queue gauge
 * after each scheduling call. The static factories return the same executor behind the
 * ScheduledExecutorService interface.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Gauge;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MonitoredScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

  /**
   * Built and registered once when the class loads, not once per executor, so creating more
   * executors adds label children rather than new metrics.
   */
  private static final Gauge POOL_SIZE_GAUGE = Gauge.build()
      .name("appian_scheduled_executor_pool_size")
      .help("Thread pool size for current executor")
      .labelNames("type")
      .register();

  private static final Gauge ACTIVE_THREADS_GAUGE = Gauge.build()
      .name("appian_scheduled_executor_pool_active_count")
      .help("Number of threads that are actively scheduling tasks for current executor")
      .labelNames("type")
      .register();

  private static final Gauge QUEUE_SIZE_GAUGE = Gauge.build()
      .name("appian_scheduled_executor_pool_queued_count")
      .help("Number of tasks waiting to be picked up for current executor")
      .labelNames("type")
      .register();

  private final String threadPoolLabel;

  public MonitoredScheduledThreadPoolExecutor(int corePoolSize, String threadPoolLabel) {
    super(corePoolSize);
    this.threadPoolLabel = threadPoolLabel;
    // Must run after the label field is set, because every gauge child is looked up by that label.
    registerGauges();
  }

  public MonitoredScheduledThreadPoolExecutor(int corePoolSize,
      ThreadFactory threadFactory, String threadPoolLabel) {
    super(corePoolSize, threadFactory);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  public MonitoredScheduledThreadPoolExecutor(int corePoolSize,
      RejectedExecutionHandler handler, String threadPoolLabel) {
    super(corePoolSize, handler);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  public MonitoredScheduledThreadPoolExecutor(int corePoolSize,
      ThreadFactory threadFactory,
      RejectedExecutionHandler handler, String threadPoolLabel) {
    super(corePoolSize, threadFactory, handler);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  public static ScheduledExecutorService newMonitoredScheduledThreadPool(int corePoolSize, String threadPoolLabel) {
    return new MonitoredScheduledThreadPoolExecutor(corePoolSize, threadPoolLabel);
  }

  public static ScheduledExecutorService newMonitoredScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory,
      String threadPoolLabel) {
    return new MonitoredScheduledThreadPoolExecutor(corePoolSize, threadFactory, threadPoolLabel);
  }

  public static ScheduledExecutorService newMonitoredScheduledThreadPool(
      int corePoolSize,
      RejectedExecutionHandler handler,
      String threadPoolLabel
  ) {
    return new MonitoredScheduledThreadPoolExecutor(corePoolSize, handler, threadPoolLabel);
  }

  public static ScheduledExecutorService newMonitoredScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory,
      RejectedExecutionHandler handler, String threadPoolLabel) {
    return new MonitoredScheduledThreadPoolExecutor(corePoolSize, threadFactory, handler, threadPoolLabel);
  }

  private void registerGauges() {
    // Reports the core size, which is the thread count a scheduled pool keeps; the maximum size is
    // not tracked. At construction the active count and queue size are normally zero.
    POOL_SIZE_GAUGE.labels(threadPoolLabel).set(getCorePoolSize());
    ACTIVE_THREADS_GAUGE.labels(threadPoolLabel).set(getActiveCount());
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
  }

  /**
   * The active count is read when a task starts, where the starting worker already counts as
   * active, and again when it ends.
   */
  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    ACTIVE_THREADS_GAUGE.labels(threadPoolLabel).set(getActiveCount());
  }

  /**
   * The finishing worker still counts as active at this point, so it is left out.
   */
  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    // For example, with three tasks running and one finishing, getActiveCount returns 3 here and
    // the gauge shows 2.
    ACTIVE_THREADS_GAUGE.labels(threadPoolLabel).set(getActiveCount() - 1);
  }

  @Override
  public void setCorePoolSize(int corePoolSize) {
    super.setCorePoolSize(corePoolSize);
    // Reads the value back from the executor rather than the argument. If super rejects the size
    // by throwing, this line is skipped and the gauge keeps its old value.
    POOL_SIZE_GAUGE.labels(threadPoolLabel).set(getCorePoolSize());
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    ScheduledFuture<V> t = super.schedule(callable, delay, unit);
    // execute and submit on this executor route through schedule with zero delay, so they refresh
    // this gauge too. The size is read only after scheduling calls, so tasks taken by workers or
    // periodic tasks re-queued after a run show up only at the next call.
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
    return t;
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    ScheduledFuture<?> t = super.schedule(command, delay, unit);
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
    return t;
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    // Reads the queue right after the first run is queued. Between runs a periodic task waits in
    // the same queue, so it counts toward the size that later calls read.
    ScheduledFuture<?> t = super.scheduleAtFixedRate(command, initialDelay, period, unit);
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
    return t;
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    ScheduledFuture<?> t = super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
    return t;
  }
}
