/*
 * Runs a background thread that detects when the Android main thread stops processing messages for
 * the configured time, and reports the stall. Each cycle posts resetRunnable to the main looper,
 * sleeps, and then checks whether the runnable cleared elapsedMs. A nonzero value means the main
 * thread has been blocked for at least that long. The listener, wait-time provider and interrupt
 * handler are swapped through chainable setters, each reverting to its default on null. A detected
 * stall is reported once, until the main thread runs the reset.
 */
package com.tordenix.rum.capture.longtask;

import java.util.HashMap;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordenix.rum.android.sdk.longtask.ThreadSnapshot;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.stacktrace.StackTraceUtil;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.core.model.thread.ThreadScopeEnum;

import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Long task WatchDog
 */
public class LongtaskWatchDog extends Thread{
    public static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * Catches Throwable so a failure while reporting does not escape onLongtask and end run(),
     * which would stop all further detection.
     */
    public static final LongtaskListener DEFAULT_LISTENER = new LongtaskListener() {
        @Override
        public void onLongtask(ThreadSnapshot snapshot) {
            Log.e("Longtask", snapshot.toString());
            try {
                reportLongtask(snapshot);
            } catch (Throwable e) {
                Log.e("Longtask", e.getMessage(), e);
            }
        }
    };

    public final static WaitTimeProvider DEFAULT_WAIT_PROVIDER = new WaitTimeProvider() {
        @Override
        public long computeWaitTime(long elapsedMs) {
            // Returning 0 means a stall is reported as soon as it is seen, with no extra waiting.
            return 0;
        }
    };

    public final static InterruptedHandler DEFAULT_INTERRUPT_HANDLER =
            new InterruptedHandler() {
                @Override
                public void onInterrupted(InterruptedException exception) {
                    Log.w("LongtaskWatchdog", "Interrupted: " + exception.getMessage());
                }
            };
    public LongtaskListener listener = DEFAULT_LISTENER;
    public WaitTimeProvider waitTimeProvider = DEFAULT_WAIT_PROVIDER;
    public InterruptedHandler interruptHandler = DEFAULT_INTERRUPT_HANDLER;
    public final int timeoutMs;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * ONLY_MAIN narrows the snapshot to the main looper's thread; ALL and any other value take the
     * other branch in run().
     */
    public ThreadScopeEnum threadScope = ThreadScopeEnum.ALL;
    public boolean ignoreDebugger = false;

    /**
     * Time accumulated since the main thread last ran the reset runnable.
     */
    public final AtomicLong elapsedMs = new AtomicLong(0);
    /**
     * Don't report the same event twice
     */
    public volatile boolean reported = false;

    /**
     * The runnable to set the elapsedMs at 0 and report=false.
     */
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            /*
             * This function is dispatched on the main thread using a Handler.
             * If it runs, the main thread is not blocked.
             */
            elapsedMs.set(0);
            reported = false;
        }
    };

    public LongtaskWatchDog() {
       this(DEFAULT_TIMEOUT_MS);
    }

    public LongtaskWatchDog(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public LongtaskWatchDog setListener(LongtaskListener listener) {
        if (listener == null) {
            this.listener = DEFAULT_LISTENER;
            return this;
        }
        this.listener = listener;
        return this;
    }

    public LongtaskWatchDog setWaitTimeProvider(WaitTimeProvider waitTimeProvider) {
        if (waitTimeProvider == null) {
            this.waitTimeProvider = DEFAULT_WAIT_PROVIDER;
            return this;
        }
        this.waitTimeProvider = waitTimeProvider;
        return this;
    }

    public LongtaskWatchDog setInterruptHandler(InterruptedHandler interruptHandler) {
        if (interruptHandler == null) {
            this.interruptHandler = DEFAULT_INTERRUPT_HANDLER;
            return this;
        }
        this.interruptHandler = interruptHandler;
        return this;
    }

    public LongtaskWatchDog setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }

    public ThreadScopeEnum getThreadScope() {
        return threadScope;
    }

    public LongtaskWatchDog setThreadScope(ThreadScopeEnum threadScope) {
        this.threadScope = threadScope;
        return this;
    }

    @Override
    public void run() {
        setName("RUM-Longtask-WatchDog");
        long waitMs = timeoutMs;
        while (!isInterrupted()) {
            // A runnable is posted only after the previous one has reset elapsedMs. Otherwise one
            // is still queued behind the blocked work, and posting more would stack them.
            boolean shouldPost = elapsedMs.get() == 0;
            // Example with the 5000 ms default: a post at elapsed 0 raises the count to 5000. If
            // the main thread stays blocked, the check after sleeping still sees 5000 and reports.
            // On the next cycle the count becomes 10000 without a new post.
            elapsedMs.addAndGet(waitMs);

            if (shouldPost) {
                mainHandler.post(resetRunnable);
            }

            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                // The thread ends after the handler runs. The isInterrupted() check in the loop
                // condition covers an interrupt that arrives outside the sleep.
                interruptHandler.onInterrupted(e);
                return;
            }

            if (elapsedMs.get() == 0 || reported) {
                // Either the reset runnable has run or this event was already reported.
                continue;
            }

            // With a debugger attached, paused execution would look like a stall, so the event is
            // marked reported and skipped instead of sent.
            if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                Log.w("Longtask", "An LongTask was detected but ignored because the debugger is"
                        + " connected (you can prevent this with setIgnoreDebugger(true))");
                reported = true;
                continue;
            }

            // A long task has been detected.
            waitMs = waitTimeProvider.computeWaitTime(elapsedMs.get());

            // A positive value becomes the next sleep length. The next cycle adds it to elapsedMs
            // without posting and asks the provider again, so reporting waits until the provider
            // returns zero or less.
            if (waitMs > 0) {
                // Wait longer before reporting.
                continue;
            }
            ThreadSnapshot snapshot = null;
            // ONLY_MAIN captures only the main looper's thread; every other scope passes
            // currentThread(), which inside run() is this watchdog thread.
            if (threadScope == ThreadScopeEnum.ONLY_MAIN) {
                snapshot = new ThreadSnapshot(new Thread[]{Looper.getMainLooper().getThread()}, elapsedMs.get());
            } else {
                snapshot = new ThreadSnapshot(currentThread(), elapsedMs.get());
            }
            listener.onLongtask(snapshot);

            // Restoring the normal interval and setting reported keeps a continuing stall from
            // being reported again. resetRunnable clears reported once the main thread runs.
            waitMs = timeoutMs;
            reported = true;
        }
    }

    /**
     * Static so DEFAULT_LISTENER can call it. The stack text is formatted from the snapshot's
     * beans, and the snapshot label goes under longTask.snapshots.
     */
    public static void reportLongtask(ThreadSnapshot snapshot) {
        AbstractMap attributesMap = new HashMap();
        attributesMap.put("timestamp", TimeSource.now());
        attributesMap.put("event_type", "longTask");
        attributesMap.put("longTask.type", "main");
        attributesMap.put("longTask.message", "main");
        attributesMap.put("longTask.source", "EVENT");
        attributesMap.put("longTask.stack", StackTraceUtil.formatThreads(snapshot.getBeans()));
        attributesMap.put("longTask.snapshots", snapshot.getLabel());
        OtelManager.recordEvent("Longtask", attributesMap);
    }

    public interface LongtaskListener {

        void onLongtask(ThreadSnapshot snapshot);

    }

    /**
     * Receives the total stalled time so far and returns how long to sleep before checking again;
     * zero or less reports at once.
     */
    public interface WaitTimeProvider {

        long computeWaitTime(long elapsedMs);

    }

    public interface InterruptedHandler {

        void onInterrupted(InterruptedException exception);

    }
}
