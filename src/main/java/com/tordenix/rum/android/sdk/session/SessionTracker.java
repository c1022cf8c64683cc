/*
 * Builds the fixed list of capture services in start and applies the current config to each one
 * through onResponse, which also runs whenever a ResponseListener response arrives. The same list
 * order is used for every config pass and for stop. start is meant to run once, because a second
 * call appends all thirteen services again. stop detaches from ConfigManager and hands each
 * service its current entry through start.
 */
package com.tordenix.rum.android.sdk.session;

import com.tordenix.rum.android.sdk.capture.CaptureURLConnectionService;
import com.tordenix.rum.android.sdk.capture2.CaptureService;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.config.ConfigManager;
import com.tordenix.rum.android.sdk.crash.CaptureCrashService;
import com.tordenix.rum.android.sdk.custom.CustomCrashCapture;
import com.tordenix.rum.android.sdk.custom.CustomEventCapture;
import com.tordenix.rum.android.sdk.custom.CustomLogCapture;
import com.tordenix.rum.android.sdk.e.ActivityLifecycleIntegration;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.fragment.FragmentCaptureService;
import com.tordenix.rum.android.sdk.longtask.CaptureLongTaskService;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.model.ResponseListener;
import com.tordenix.rum.android.sdk.netstate.CaptureNetStateService;
import com.tordenix.rum.android.sdk.okhttp3.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the session and the capture services, and switches each service on or off by the
 * config entry ("mc") that names its key or service name.
 */
public class SessionTracker implements ResponseListener {
    /**
     * The constructor overwrites this, so it points to the most recently built tracker, even
     * before that tracker's start has run.
     */
    public static SessionTracker current;
    public final Options options;
    public final OtelManager otel;
    /**
     * Filled only by start; onResponse and stop walk it in insertion order.
     */
    public final List<CaptureService> services = new ArrayList<>();

    public SessionTracker(Options options, OtelManager otel) {
        this.options = options;
        this.otel = otel;
        current = this;
    }

    public void start() {
        // The session is set up from SessionManager.pendingSessionId before any service is
        // created.
        SessionManager.initSession(SessionManager.pendingSessionId);
        services.add(CustomEventCapture.create(options, otel));
        services.add(CustomLogCapture.create(options, otel));
        services.add(CustomCrashCapture.create(options, otel));
        services.add(ActivityLifecycleIntegration.create(options, otel));
        services.add(FragmentCaptureService.create(options, otel));
        services.add(CaptureActionService.createInstance(options, otel));
        services.add(CaptureURLConnectionService.create(options, otel));
        services.add(OkHttp3CaptureService.createService(options, otel));
        services.add(CaptureNetStateService.create(options, otel));
        services.add(CaptureCrashService.create(options, otel));
        services.add(CaptureNativeCrashService.create(options, otel));
        services.add(CaptureANRService.createInstance(options, otel));
        services.add(CaptureLongTaskService.create(options, otel));
        // Applies the config already held in Options right away, so services are set up without
        // waiting for a config response.
        onResponse(options.getRumConfig());
    }

    /** An entry with a code installs its service; a missing entry or code 0 uninstalls it. */
    @Override
    public void onResponse(ResponseData data) {
        for (CaptureService service : services) {
            ReportConfig config = data.findMonitorConfig(service);
            // If the only entry with a code belongs to one service, that service gets reconfigure,
            // and the other twelve get start with either null or their codeless entry.
            if (config != null && config.hasCode()) {
                service.reconfigure(config);
            } else {
                service.start(config);
            }
        }
    }

    @Override
    public void onRequest(ReportConfig reportConfig) {
    }

    public void stop() {
        // After this, later config responses should no longer reach onResponse.
        ConfigManager.InstanceHolder.INSTANCE.removeListener(this);
        for (CaptureService service : services) {
            // Every service goes to start, never reconfigure, even when its entry has a code; the
            // config comes from Options, not from the last response.
            service.start(options.getRumConfig().findMonitorConfig(service));
        }
    }
}
