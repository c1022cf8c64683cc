/*
 * Selects the threads a capture covers.
 */
package com.tordenix.rum.core.model.thread;

/**
 * Which threads a long-task snapshot takes: every thread, or the main thread only.
 */
public enum ThreadScopeEnum {
    ALL,
    ONLY_MAIN
}
