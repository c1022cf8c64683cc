/*
 * Collects shared strings for event categories, types, levels, view and launch kinds and trace
 * formats, plus numeric limits for timeouts, batching, storage and retries. Several names share
 * one value: errorCategory and errorLevel are both "error"; customCategory, customSource and
 * customType are all "custom"; warnLevel and warnType are both "warn". A comparison by value
 * cannot tell those names apart.
 */
package com.tordenix.rum.android.sdk.common;

public class RumConstants {

    public static final String rootType = "root";

    public static final String actionType = "action";

    public static final String clickType = "click";

    public static final String longTaskType = "longTask";

    public static final String resourceType = "resource";

    public static final String nativeType = "native";

    public static final String viewType = "view";

    public static final String errorCategory = "error";
    public static final String exceptionType = "exception";
    public static final String customCategory = "custom";

    public static final String logType = "log";

    public static final String anrType = "anr";
    public static final String crashType = "crash";

    public static final String webVitalsType = "webvitals";
    public static final String xhrType = "XHR";
    public static final String apiType = "api";
    public static final String cssType = "css";
    public static final String javascriptType = "javascript";
    public static final String imageType = "image";
    public static final String mediaType = "media";

    public static final String pageView = "pv";

    public static final String mobileType = "mobile";

    public static final String h5Type = "h5";

    public static final String debugLevel = "debug";
    public static final String infoLevel = "info";
    public static final String warnLevel = "warn";
    public static final String errorLevel = "error";

    public static final String customSource = "custom";

    public static final String customType = "custom";

    public static final String eventTypeName = "EVENT";

    public static final String rumPrefix = "_rum";

    public static  final String eventType = "event";

    public static final String activityType = "activity";
    public static final String fragmentType = "fragment";
    public static final String windowType = "window";
    public static final String controllerType = "controler";
    public static final String rnType = "RN";
    public static final String flutterType = "Flutter";
    public static final String coldLaunch = "cold_launch";
    public static final String hotLaunch = "hot_launch";
    public static final String foregroundState = "foreground";
    public static final String backgroundState = "background";
    public static final String applicationType = "application";
    public static final String navigationType = "navigation";
    public static final String mainThreadBlockType = "MainThreadBlock";

    /**
     * Not final, unlike the fields around it, so it can be reassigned at run time and is read from
     * the field rather than copied into callers.
     */
    public static String bridgeName = "ALRBridge";

    public static final String w3cTraceType = "w3c";
    public static final String skywalkingType = "skywalking";
    public static final String tracecontextType = "tracecontext";
    public static final String sw8Header = "sw8";

    public static final String initialLoad = "initial_load";
    public static final String mainThread = "main";
    public static final String routeChange = "route_change";

    /**
     * Ends with a space so that a message can follow it directly.
     */
    public static final String logPrefix = "[ALIBABACLOUD-RUM-SDK] ";
    public static final String warnType = "warn";
    /**
     * 60,000,000,000 ns is 60 seconds, the same span as flushIntervalSec but counted in
     * nanoseconds.
     */
    public static final long timeoutNanos = 60_000_000_000L;
    public static final int flushIntervalSec = 60;
    public static final int maxBatchCount = 1000;
    /**
     * Decimal, not binary: 64 * 1000 is 64,000 bytes, which is 1,536 short of 64 KiB.
     */
    public static final int maxPayloadBytes = 64 * 1000;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB); maxStorageBytes below works out the same way to
     * 209,715,200 bytes (200 MiB).
     */
    public static final int cacheLimitBytes = 8 * 1024 * 1024;
    public static final int maxStorageBytes = 200 * 1024 * 1024;
    /**
     * Mixes units: 1024 * 1000 = 1,024,000 bytes.
     */
    public static final int maxLogBytes = 1024 * 1000;
    /**
     * 7 * 24 * 3600 = 604,800 seconds, which is one week.
     */
    public static final int retentionSeconds = 7 * 24 * 3600;
    public static final int retryCount = 10;
    public static final String defaultName = "default";

    /**
     * configPath and webPath start with a slash, so they can be appended directly to a host.
     */
    public static final String configPath = "/RUM/config";

    public static final String webPath = "/rum/web/v2";
    public static final String localAnrKey = "localAnr";

    public static final String localCrashKey = "localJavaCrash";

    public static final String localConfigKey = "localConfig";

    public static final String perfType = "perf";

    /**
     * Static, not final, and null at first; nothing in this class assigns it.
     */
    public static Options options;
}
