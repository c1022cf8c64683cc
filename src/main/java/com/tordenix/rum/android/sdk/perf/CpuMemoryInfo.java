/*
 * A final pair of mutable holders: SystemInfoProvider fills the public fields of Cpu and Memory
 * before wrapping them, and the getters return those same objects, so a later change to a field is
 * seen by every reader.
 */
package com.tordenix.rum.android.sdk.perf;

/** One sample of CPU and memory use, each as a fraction 0..1. */
public class CpuMemoryInfo {
    private final Cpu cpu;
    private final Memory memory;

    public CpuMemoryInfo(Cpu cpu, Memory memory) {
        this.cpu = cpu;
        this.memory = memory;
    }

    public Cpu getCpu() {
        return cpu;
    }

    public Memory getMemory() {
        return memory;
    }

    public static class Cpu {
        public double systemUsage;
        public double processUsage;
    }

    public static class Memory {
        public double systemUsage;
        public double processUsage;

        public double getSystemUsage() {
            return systemUsage;
        }
    }
}
