/*
 * Snapshots threads into ThreadBean objects and renders them as text in a thread-dump-like layout.
 * captureThreads picks and orders the threads, formatThread renders one, and formatThreads joins
 * many, so the output of captureThreads can be passed straight to formatThreads.
 */
package com.tordenix.rum.android.sdk.stacktrace;

import android.os.Looper;

import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread dumps for ANR and long-task reports.
 */
public final class StackTraceUtil {

    /**
     * Every live thread except {@code exclude}, the main-looper thread first.
     */
    public static ThreadBean[] captureThreads(Thread exclude) {
        Thread mainThread = Looper.getMainLooper().getThread();
        List<ThreadBean> beans = new ArrayList<>();
        // Only the threads are used and the stacks in this map are discarded; the map's order is
        // unspecified, so apart from the main thread the order can change between calls.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread == exclude) {
                continue;
            }
            if (thread == mainThread) {
                // Inserting at index 0 keeps the main thread first wherever it appears in the map;
                // passing it as exclude removes it entirely.
                beans.add(0, new ThreadBean(thread));
            } else {
                beans.add(new ThreadBean(thread));
            }
        }
        return beans.toArray(new ThreadBean[0]);
    }

    /**
     * {@code "name" prio=N tid=N STATE}, then one {@code \tat frame} line per frame.
     */
    public static String formatThread(ThreadBean bean) {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(bean.name).append("\" prio=").append(bean.priority)
                .append(" tid=").append(bean.id).append(' ').append(bean.state);
        for (StackTraceElement element : bean.stackTrace) {
            sb.append("\n\tat ").append(element);
        }
        return sb.toString();
    }

    /**
     * The threads formatted one by one, separated by blank lines.
     */
    public static String formatThreads(ThreadBean[] beans) {
        StringBuilder sb = new StringBuilder();
        for (ThreadBean bean : beans) {
            // The separator goes only between entries, so a single thread gets no blank line and
            // an empty array gives "".
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(formatThread(bean));
        }
        return sb.toString();
    }
}
