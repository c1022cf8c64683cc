/*
 * Holds a crashing thread and its Throwable. At construction it builds reportData, a one-element
 * array holding a map of the thread id, the thread name and the printed stack trace; if building
 * fails, the array is empty.
 */
package com.tordenix.rum.android.sdk.crash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * A container in which crash reports are saved.
 */
public class CrashReport {

    public Object[] reportData;

    public Thread thread;

    public Throwable throwable;

    public String label;

    public CrashReport(Thread thread, Throwable throwable) {
        this.thread = thread;
        this.throwable = throwable;
        // reportData is built only here. A later setThread or setThrowable does not rebuild it, so
        // it keeps describing the constructor's arguments.
        this.reportData = buildReportData(thread,throwable);
    }

    /**
     * @param thread thread object
     */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * Report information
     * @return Report data array
     */
    public Object[] getReportData() {
        return reportData;
    }

    /**
     * Get the thread that throws an exception
     * @return thread object
     */
    public Thread getThread() {
        return thread;
    }

    /**
     *Get the Throwable object thrown in the exception
     * @return Throwable
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @param throwable Throwable object
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public final String formatStackTrace(Thread thread, Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The text is exactly what printStackTrace writes, including any "Caused by" chains.
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public final Object[] buildReportData(Thread thread, Throwable throwable) {
        // Starting with an empty array means a failure before the map is wrapped still returns an
        // empty array.
        Object[] reportDataList = new Object[]{};
        try {
            HashMap<String, Object> reportData = new HashMap<>();
            reportDataList = new Object[]{reportData};

            reportData.put("call_stack.thread.id", thread.getId());
            reportData.put("call_stack.thread.name", thread.getName());
            reportData.put("call_stack.info", formatStackTrace(thread, throwable));
        } catch (Throwable e) {
            Log.e("Crash", e.getMessage(), e);
            reportDataList = new Object[]{};
        }
        return reportDataList;
    }
}
