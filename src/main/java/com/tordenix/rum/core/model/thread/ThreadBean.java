/*
 * Copies a thread's name, id, priority, state and stack at construction, so later changes to the
 * thread don't show in the bean.
 */
package com.tordenix.rum.core.model.thread;

/**
 * The state and stack of one thread, taken when the bean is built.
 */
public class ThreadBean {
    public final String name;
    public final long id;
    public final int priority;
    public final Thread.State state;
    public final StackTraceElement[] stackTrace;

    public ThreadBean(Thread thread) {
        this.name = thread.getName();
        this.id = thread.getId();
        this.priority = thread.getPriority();
        this.state = thread.getState();
        // Empty for a thread not yet started or already finished.
        this.stackTrace = thread.getStackTrace();
    }
}
