/*
 * Holds a timestamped array of ThreadBean records and an optional label set after construction.
 * The beans come either from StackTraceUtil.captureThreads for one thread or one per thread of a
 * given array.
 */
package com.tordenix.rum.android.sdk.longtask;

import com.tordenix.rum.android.sdk.stacktrace.StackTraceUtil;
import com.tordenix.rum.core.model.thread.ThreadBean;

public class ThreadSnapshot {
  public String label;
  public final ThreadBean[] beans;
  public final Long timestamp;

  public ThreadSnapshot(Thread thread, long timestamp) {
    beans = StackTraceUtil.captureThreads(thread);
    this.timestamp = timestamp;
  }

  public ThreadSnapshot(Thread[] threads, long timestamp) {
    beans = toBeans(threads);
    this.timestamp = timestamp;
  }

  /**
   * The output matches the input in length and order, so an empty array gives an empty result.
   */
  public final ThreadBean[] toBeans(Thread[] threads) {
    ThreadBean[] threadBeans = new ThreadBean[threads.length];
    for (int i = 0; i < threads.length; i++) {
      threadBeans[i] = new ThreadBean(threads[i]);
    }
    return threadBeans;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public ThreadBean[] getBeans() {
    return beans;
  }

  /**
   * Both constructors assign timestamp from a primitive long, so unboxing it here cannot hit null.
   */
  public long getTimestamp() {
    return timestamp;
  }
}
