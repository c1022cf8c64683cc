/*
 * Runs a LongtaskWatchDog thread as the capture service keyed "lagstuck". install starts a new
 * watchdog unless the current one is still alive, and it replaces a terminated one. uninstall
 * interrupts the watchdog and drops it. The volatile watchDog field is the only state the two
 * share.
 */
package com.tordenix.rum.android.sdk.longtask;

import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.capture.longtask.LongtaskWatchDog;

public class CaptureLongTaskService extends BaseCaptureService {
  public static final String TAG = "CaptureLongTaskService";

  public static CaptureLongTaskService instance;
  public volatile LongtaskWatchDog watchDog;

  public CaptureLongTaskService(Options options, OtelManager otel) {
    super(options, otel);
  }

  public static CaptureLongTaskService create(Options options, OtelManager otel) {
    return new CaptureLongTaskService(options, otel);
  }

  /** 功能卸载 */
  @Override
  public void uninstall(ReportConfig config) {
    Logger.verbose(TAG, "start uninstall");
    if (watchDog != null) {
      watchDog.interrupt();
      watchDog = null;
    }

    Logger.verbose(TAG, "end uninstall");
  }

  /** 功能安装 */
  @Override
  public void install(ReportConfig config) {
    Logger.verbose(TAG, "start install");
    // watchdog still running, nothing to do
    if (watchDog != null && watchDog.getState() != Thread.State.TERMINATED) {
      return;
    }
    // A non-null watchdog here has terminated. uninstall clears it before a new one is built,
    // because a Thread cannot be started twice.
    if (watchDog != null) {
      uninstall(config);
    }
    watchDog = new LongtaskWatchDog(LongtaskWatchDog.DEFAULT_TIMEOUT_MS);
    // Start errors are caught and logged, so install does not throw an Exception.
    try {
      watchDog.start();
    } catch (Exception e) {
      Logger.error(TAG, "start longtaskWatchDog error " + e.getMessage());
    }
    Logger.verbose(TAG, "end install");
  }

  /**
   * getKey and getServiceName return the same string, so ResponseData.findMonitorConfig matches
   * this service by either one.
   */
  @Override
  public String getKey() {
    return "lagstuck";
  }

  @Override
  public String getServiceName() {
    return "lagstuck";
  }
}
