/*
 * Extends ThreadPoolExecutor so three shared Prometheus gauges, keyed by a type label from
 * threadPoolLabel, show its maximum pool size, active workers and queued tasks. Constructors set
 * the starting values after assigning the label. From then on, setMaximumPoolSize, the per-task
 * hooks and execute keep the values current. Because submit and invokeAll on this executor go
 * through execute, the queue gauge also refreshes for those calls.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Gauge;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {

  private static final Gauge MAX_POOL_SIZE_GAUGE = Gauge.build()
      .name("appian_executor_pool_max_size")
      .help("Maximum allowed number of threads for current executor")
      .labelNames("type")
      .register();

  private static final Gauge ACTIVE_THREADS_GAUGE = Gauge.build()
      .name("appian_executor_pool_active_count")
      .help("Number of threads that are actively scheduling tasks for current executor")
      .labelNames("type")
      .register();

  private static final Gauge QUEUE_SIZE_GAUGE = Gauge.build()
      .name("appian_executor_pool_queued_count")
      .help("Number of tasks waiting to be picked up for current executor")
      .labelNames("type")
      .register();

  private final String threadPoolLabel;

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, String threadPoolLabel) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, String threadPoolLabel) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, String threadPoolLabel) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler,
      String threadPoolLabel) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    this.threadPoolLabel = threadPoolLabel;
    registerGauges();
  }

  private void registerGauges() {
    // Tracks the maximum, not the core size. setCorePoolSize is not overridden, so core size
    // changes never reach a gauge.
    MAX_POOL_SIZE_GAUGE.labels(threadPoolLabel).set(getMaximumPoolSize());
    ACTIVE_THREADS_GAUGE.labels(threadPoolLabel).set(getActiveCount());
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
  }

  /**
   * Runs on the worker thread before each task, where the starting worker already counts as
   * active, so the gauge rises when a task starts.
   */
  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    ACTIVE_THREADS_GAUGE.labels(threadPoolLabel).set(getActiveCount());
  }

  /**
   * Runs on the worker thread after each task. The finished worker still counts as active at that
   * point, so it is left out of the value.
   */
  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    // For example, with two workers running and one finishing, getActiveCount returns 2 here and
    // the gauge shows 1.
    ACTIVE_THREADS_GAUGE.labels(threadPoolLabel).set(getActiveCount() - 1);
  }

  @Override
  public void setMaximumPoolSize(int maximumPoolSize) {
    super.setMaximumPoolSize(maximumPoolSize);
    // Reads back the applied value. An invalid size makes super throw, which leaves the gauge
    // unchanged.
    MAX_POOL_SIZE_GAUGE.labels(threadPoolLabel).set(getMaximumPoolSize());
  }

  @Override
  public void execute(Runnable command) {
    super.execute(command);
    // Read after the task is handed over, so it shows whether the task was queued. With fewer than
    // core threads alive, a new worker takes the task and the queue can stay at 0. With all core
    // threads busy and room in the queue, the count goes up by one. If the rejection handler
    // throws, this line is skipped and the gauge keeps its old value.
    QUEUE_SIZE_GAUGE.labels(threadPoolLabel).set(getQueue().size());
  }

}
