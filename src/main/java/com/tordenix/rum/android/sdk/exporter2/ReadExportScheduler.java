/*
 * Runs a SpanExporter's export on one shared background thread, once straight away and then with a
 * one-second pause after each run ends. Each run passes a new empty list to export and logs any
 * exception instead of letting it out. stop shuts the executor down for good.
 */
package com.tordenix.rum.android.sdk.exporter2;

import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.sdk.trace.export.SpanExporter;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReadExportScheduler {
    public static String TAG="ReadExportScheduler";
    /**
     * One static thread for all exporters. Every start call adds another repeating task to this
     * thread.
     */
    public static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void exportOnce(SpanExporter exporter){
        try {
            List<SpanData> dataToExport =  new ArrayList<>();
            // 调用export方法进行导出
            exporter.export(dataToExport);

        } catch (Exception e) {
            Logger.error(TAG,"ReadExportScheduler error " + e.getMessage());
        }

    }
    /**
     * 启动定时调度任务
     * @param exporter SpanExporter实例
     */
    public static void start(SpanExporter exporter) {
        if (exporter == null) {
            Logger.error(TAG,"SpanExporter is null, cannot start scheduler.");
            return;
        }

        Runnable exportTask = () -> exportOnce(exporter);

        // Delay 0, then one second between the end of one run and the start of the next, so runs
        // never overlap.
        executor.scheduleWithFixedDelay(exportTask, 0, 1, TimeUnit.SECONDS);
    }


    /**
     * 停止定时调度任务
     */
    public static void stop() {
        if (!executor.isShutdown()) {
            // Interrupts a running export. The executor is not recreated, so a later start is
            // rejected.
            executor.shutdownNow();
            Logger.debug(TAG,"ReadExportScheduler stopped and resources released.");
        }
    }
}
