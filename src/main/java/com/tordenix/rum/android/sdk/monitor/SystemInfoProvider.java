/*
 * Builds a CpuMemoryInfo snapshot on each call and keeps no state between calls. Process CPU is
 * averaged over the process's whole life, and system CPU is the busy share since boot. System
 * memory comes from ActivityManager and process memory from the Java heap. Memory systemUsage
 * stays 0 when Options holds no context.
 */
package com.tordenix.rum.android.sdk.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.perf.CpuMemoryInfo;

import java.io.BufferedReader;
import java.io.FileReader;

/** Takes one CPU and memory sample on demand. */
public class SystemInfoProvider {

    public static CpuMemoryInfo latest() {
        CpuMemoryInfo.Cpu cpu = new CpuMemoryInfo.Cpu();
        long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        if (alive > 0) {
            // CPU milliseconds per wall milliseconds per core: 6,000 ms of CPU over 10,000 ms
            // alive on 4 cores gives 0.15.
            cpu.processUsage = (double) Process.getElapsedCpuTime() / alive / Runtime.getRuntime().availableProcessors();
        }
        cpu.systemUsage = systemCpu();
        CpuMemoryInfo.Memory memory = new CpuMemoryInfo.Memory();
        Context context = Options.getInstance().getContext();
        ActivityManager activityManager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // The share of RAM that is not available: 3 GB available out of 8 GB gives 1 - 3/8 =
            // 0.625.
            memory.systemUsage = memoryInfo.totalMem > 0 ? 1 - (double) memoryInfo.availMem / memoryInfo.totalMem : 0;
        }
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is measured against the heap ceiling, not the current heap size; 64 MB used
        // with a 256 MB maximum gives 0.25.
        memory.processUsage = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
        return new CpuMemoryInfo(cpu, memory);
    }

    /** Busy share of all CPU time since boot from /proc/stat; 0 when it can't be read. */
    private static double systemCpu() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line is the aggregate "cpu" row, and fields from index 1 on are its tick
            // counters, which are summed into total.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            // Fields 4 and 5 are the idle and iowait columns; a total of 1000 with idle 700 and
            // iowait 100 gives 1 - 800/1000 = 0.2.
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return total > 0 ? 1 - (double) idle / total : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
