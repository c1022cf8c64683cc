/*
 * Holds the JSON-mapped server response: session and client details, sampling and trace settings,
 * header trace rules and a ReportConfig list with one entry per monitor. Capture services receive
 * it through ResponseListener.onResponse. Each service can look up its own ReportConfig with
 * findMonitorConfig, which matches on the service key or name. isModelEnabled derives its flag
 * from responseCode. The enabled field carries no JsonField name and is written only through
 * setEnabled.
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

import com.tordenix.rum.android.sdk.capture2.CaptureService;
import com.tordenix.rum.core.config.ResponseCode;

import java.util.List;

public class ResponseData {
  @JsonField(name = "rc")
  public int responseCode;

  @JsonField(name = "ua")
  public String userAgent;

  @JsonField(name = "gpa")
  public String appIdentifier;

  @JsonField(name = "s")
  public String sessionId;

  @JsonField(name = "di")
  public String clientIp;

  @JsonField(name = "st")
  public long serverTime;

  @JsonField(name = "rct")
  public int retryCount;

  @JsonField(name = "irhtc")
  public ReportBatch headerTraceConfig;

  /**
   * The name of each entry decides which capture service it configures; see findMonitorConfig.
   */
  @JsonField(name = "mc")
  public List<ReportConfig> monitorConfigs;

  @JsonField(name = "trt")
  public int traceRate;

  @JsonField(name = "hcs")
  public int hostCheckStatus;

  @JsonField(name = "usc")
  public int uploadSwitch;

  @JsonField(name = "gdia")
  public String advertisingId;

  @JsonField(name = "sat")
  public int sampleType;

  @JsonField(name = "spt")
  public int sampleThreshold;

  @JsonField(name = "reqhtk")
  public String[] requestHeaderKeys;

  @JsonField(name = "reshtk")
  public String responseHeaderKey;

  /**
   * Starts true, and in this class changes only through setEnabled.
   */
  public boolean enabled = true;

  public void setServerTime(long serverTime) {
    this.serverTime = serverTime;
  }

  public int getSampleType() {
    return this.sampleType;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public void setResponseCode(int code) {
    responseCode = code;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getAppIdentifier() {
    return appIdentifier;
  }

  public int getRetryCount() {
    return retryCount;
  }

  /**
   * Returns the stored array itself, so callers share it with this object.
   */
  public String[] getRequestHeaderKeys() {
    return requestHeaderKeys;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseHeaderKey() {
    return responseHeaderKey;
  }

  public long getServerTime() {
    return serverTime;
  }

  public String getSessionId() {
    return sessionId;
  }

  public int getSampleThreshold() {
    return sampleThreshold;
  }

  public int getTraceRate() {
    return traceRate;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public int getUploadSwitch() {
    return uploadSwitch;
  }

  /**
   * Returns false only when responseCode equals the NO_MODEL_ENABLE code. Every other value
   * returns true, including an unset responseCode that differs from that code.
   */
  public boolean isModelEnabled() {
    return responseCode != ResponseCode.NO_MODEL_ENABLE.getCode();
  }

  public void setSampleType(int sampleType) {
    this.sampleType = sampleType;
  }

  public void setAdvertisingId(String advertisingId) {
    this.advertisingId = advertisingId;
  }

  public String getClientIp() {
    return clientIp;
  }

  public String getAdvertisingId() {
    return advertisingId;
  }

  public void setSampleThreshold(int sampleThreshold) {
    this.sampleThreshold = sampleThreshold;
  }

  public void setTraceRate(int traceRate) {
    this.traceRate = traceRate;
  }

  public void setUploadSwitch(int uploadSwitch) {
    this.uploadSwitch = uploadSwitch;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public void setHostCheckStatus(int hostCheckStatus) {
    this.hostCheckStatus = hostCheckStatus;
  }

  public void setAppIdentifier(String appIdentifier) {
    this.appIdentifier = appIdentifier;
  }

  public void setResponseHeaderKey(String responseHeaderKey) {
    this.responseHeaderKey = responseHeaderKey;
  }

  public int getHostCheckStatus() {
    return hostCheckStatus;
  }

  public ReportBatch getHeaderTraceConfig() {
    return headerTraceConfig;
  }

  public List<ReportConfig> getMonitorConfigs() {
    return monitorConfigs;
  }

  /**
   * Scans monitorConfigs in list order and returns the first config whose name equals the service
   * key or service name, ignoring case. Configs with a null name are skipped, and no match returns
   * null. Example: a config named "LAGSTUCK" matches the long-task service, whose key is
   * "lagstuck". monitorConfigs must be non-null, or the loop throws.
   */
  public ReportConfig findMonitorConfig(CaptureService service) {
    for (ReportConfig config : monitorConfigs) {
      if (config.getName() != null
          && (config.getName().equalsIgnoreCase(service.getKey())
              || config.getName().equalsIgnoreCase(service.getServiceName()))) {
        return config;
      }
    }

    return null;
  }

  public void setMonitorConfigs(List<ReportConfig> monitorConfigs) {
    this.monitorConfigs = monitorConfigs;
  }

  public void setHeaderTraceConfig(ReportBatch headerTraceConfig) {
    this.headerTraceConfig = headerTraceConfig;
  }

  public void setRequestHeaderKeys(String[] requestHeaderKeys) {
    this.requestHeaderKeys = requestHeaderKeys;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
