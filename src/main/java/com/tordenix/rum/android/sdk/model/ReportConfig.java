/*
 * Holds JSON-mapped settings for one monitor: a code, a time value, a name, a resource limit and a
 * default flag. ResponseData.findMonitorConfig uses the name to pair it with a capture service.
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

public class ReportConfig {

  @JsonField(name = "c")
  public int code;

  @JsonField(name = "tv")
  public int timeValue = 0;

  @JsonField(name = "n")
  public String name;

  @JsonField(name = "cs")
  public ResourceLimit limit;

  @JsonField(name = "dft")
  public int defaultFlag = 0;

  public int getCode() {
    return code;
  }

  public int getTimeValue() {
    return timeValue;
  }

  /**
   * Only codes above zero count. An unset code of 0 and any negative code both return false.
   */
  public boolean hasCode() {
    return code > 0;
  }

  public String getName() {
    return name;
  }

  public ResourceLimit getLimit() {
    return limit;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLimit(ResourceLimit limit) {
    this.limit = limit;
  }

  public void setTimeValue(int value) {
    this.timeValue = value;
  }

  public int getDefaultFlag() {
    return defaultFlag;
  }

  public void setDefaultFlag(int flag) {
    this.defaultFlag = flag;
  }
}
