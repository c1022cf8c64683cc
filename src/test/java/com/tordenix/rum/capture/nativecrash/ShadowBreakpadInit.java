/*
 * Robolectric shadow for BreakpadInit's two static methods: setup becomes a no-op, and reading any
 * minidump gives one fixed crash record, so tests can run crash capture without the native
 * handler.
 */
package com.tordenix.rum.capture.nativecrash;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;

/** Stands in for the native minidump handler and parser, which cannot be built here. */
@Implements(BreakpadInit.class)
public class ShadowBreakpadInit {

    @Implementation
    protected static void initBreakpadNative(String dumpPath) {
    }

    @Implementation
    protected static NativeCrashInfo minidumpCallback(String dmpFilePath) {
        // The path argument is ignored: every call builds a new record with SIGSEGV, thread 42,
        // this timestamp and a single frame, so tests can match exact values.
        NativeCrashInfo info = new NativeCrashInfo();
        info.setCrashReason("SIGSEGV");
        info.setRequestingThread(42);
        info.setTimeDateStamp(1_700_000_000L);
        HashMap<String, String> frame = new HashMap<>();
        frame.put("frame", "#00 pc 00001234 libfoo.so");
        ArrayList<HashMap<String, String>> stackTraces = new ArrayList<>();
        stackTraces.add(frame);
        info.setStackTraces(stackTraces);
        return info;
    }
}
