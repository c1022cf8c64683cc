/*
 * Starts the SDK once per process from Application.onCreate, after setting the app version and
 * user name, with the endpoint from the rum.endpoint system property or a local default, then
 * reports one custom event that carries a one-entry map.
 */
package com.tordenix.rum.example;

import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;

import java.util.Collections;

/** An app that starts the SDK against the collector named by -Drum.endpoint and reports one event. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AlibabaCloudRum.setAppVersion("1.0.0");
        AlibabaCloudRum.setUserName("alice");
        AlibabaCloudRum.start(this, System.getProperty("rum.endpoint", "http://127.0.0.1:8080"), "example-app");
        AlibabaCloudRum.setCustomEvent("checkout", "42", "shop", null, Collections.singletonMap("item", "book"));
    }
}
