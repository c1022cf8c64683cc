package com.tordenix.rum.flutter_plugin;

import java.util.Map;

/**
 * Stand-in for the Flutter plugin that hosts this SDK in a Flutter app (not part of this build).
 * It only keeps the last network trace config the SDK hands it, so the hand-over can be seen.
 */
public class AlibabaCloudRUMFlutterPlugin {
    public static volatile Map<String, Object> networkTraceConfig;

    private static void setNetworkTraceConfig(Map<String, Object> config) {
        networkTraceConfig = config;
    }
}
