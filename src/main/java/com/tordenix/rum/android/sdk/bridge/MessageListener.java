/*
 * Entry points for raw event text and for configuration requests by callback id.
 */
package com.tordenix.rum.android.sdk.bridge;

public interface MessageListener {
    void processEvent(String data);
    void processGetConfig(String callbackId);
}
