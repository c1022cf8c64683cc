/*
 * Holds one JSON-mapped header entry: a key, a value, a type code and a sample rate. Each field is
 * serialized under the short name in its JsonField annotation, and both int fields start at 0
 * until set.
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

public class HeaderEntry {

  @JsonField(name = "rhk")
  public String headerKey;

  @JsonField(name = "rhv")
  public String headerValue;

  @JsonField(name = "rht")
  public int headerType;

  @JsonField(name = "rhsr")
  public int sampleRate;

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public void setHeaderType(int headerType) {
    this.headerType = headerType;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getHeaderType() {
    return headerType;
  }

  public String getHeaderKey() {
    return headerKey;
  }

  public String getHeaderValue() {
    return headerValue;
  }

  public void setHeaderKey(String headerKey) {
    this.headerKey = headerKey;
  }

  public void setHeaderValue(String headerValue) {
    this.headerValue = headerValue;
  }
}
