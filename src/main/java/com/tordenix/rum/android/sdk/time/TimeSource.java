/*
 * Gives a wall-clock time in milliseconds, corrected by a server epoch time: after calibration it
 * counts forward from that time using the monotonic elapsed-realtime clock.
 */
package com.tordenix.rum.android.sdk.time;

import android.os.SystemClock;

public class TimeSource {
    public static long baseEpochMicros = 0;
    public static long baseElapsedMicros = 0;

    public static void calibrate(long epochMillis) {
        baseEpochMicros = epochMillis * 1000;
        baseElapsedMicros = SystemClock.elapsedRealtime() * 1000;
    }

    public static long now() {
        long epochMicros;
        // Before calibration, or after calibrating with 0, the device wall clock is used.
        if (baseEpochMicros == 0) {
            epochMicros = System.currentTimeMillis();
        } else {
            long curElapsedMicros = SystemClock.elapsedRealtime() * 1000;
            // For example, calibrate(1,000,000) at an elapsed time of 5,000 ms, read later at
            // 7,000 ms, gives (7,000,000 − 5,000,000 + 1,000,000,000) / 1000 = 1,002,000 ms.
            epochMicros = (curElapsedMicros - baseElapsedMicros + baseEpochMicros) / 1000;
        }

        return epochMicros;
    }

    public static long monotonicNanos() {
        return System.nanoTime();
    }
}
