/*
 * Runs the capture service keyed "statechange". It tracks network changes by registering the
 * shared NetworkMonitor singleton as a ConnectivityManager callback on install and unregistering
 * it on uninstall. The constructor fetches the singleton and the ConnectivityManager once from the
 * options' context. install fetches the singleton again, and since it is the same object, register
 * and unregister act on one callback.
 */
package com.tordenix.rum.android.sdk.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;

public class CaptureNetStateService extends BaseCaptureService {

  public static final String TAG = "CaptureNetStateService";

  public final Context appContext;
  public final NetworkMonitor monitor;
  public final ConnectivityManager connectivityManager;

  public CaptureNetStateService(Options options, OtelManager otel) {
    super(options, otel);
    this.appContext = options.getContext();
    monitor = NetworkMonitor.getInstance(appContext);
    connectivityManager = NetworkMonitor.getConnectivityManager(this.appContext);
  }

  public static CaptureNetStateService create(Options options, OtelManager otel) {
    return new CaptureNetStateService(options, otel);
  }

  @Override
  public void uninstall(ReportConfig config) {
    Logger.verbose(TAG, "start uninstall");
    // Precondition: install must already have registered the monitor, and connectivityManager must
    // be non-null. ConnectivityManager throws IllegalArgumentException for a callback that is not
    // registered.
    connectivityManager.unregisterNetworkCallback(monitor);
    Logger.verbose(TAG, "end uninstall");
  }

  @Override
  public void install(ReportConfig config) {
    Logger.verbose(TAG, "start install");
    NetworkMonitor networkMonitor = NetworkMonitor.getInstance(appContext);
    if (connectivityManager != null) {
      // The request matches Wi-Fi or cellular transports. If connectivityManager is null, install
      // only logs and registers nothing.
      NetworkRequest requestBuilder =
          new NetworkRequest.Builder()
              .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
              .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
              .build();
      connectivityManager.registerNetworkCallback(requestBuilder, networkMonitor);
    }
    Logger.verbose(TAG, "end install");
  }

  @Override
  public String getKey() {
    return "statechange";
  }

  @Override
  public String getServiceName() {
    return "statechange";
  }
}
