package com.tordenix.rum.android.sdk.capture2;

import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.model.ResponseListener;
import com.tordenix.rum.core.capture.ICapturePipeline;

/** Represents a data capture service. */
public interface CaptureService extends ResponseListener {
  void reconfigure(ReportConfig config);

  void start(ReportConfig config);

  /** Installs the service. */
  void install(ReportConfig config);

  /** Uninstalls the service. */
  void uninstall(ReportConfig config);

  /** Name of the service. */
  String getServiceName();

  /** Returns unique key, describing the service */
  String getKey();

  /** Returns true if service is enabled */
  boolean isEnabled();

  /** Returns true if service is available */
  boolean isAvailable();

  /** Returns true if service is installed */
  boolean isInstalled();

  /** Attaches a capture pipeline to the service */
  <T> void attachPipeline(ICapturePipeline<T> pipeline);
}
