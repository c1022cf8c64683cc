/*
 * Holds three JSON-mapped lists: a white list and a black list of ReportRecord, and a trace list
 * of HeaderEntry. Each list starts empty.
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

import java.util.ArrayList;
import java.util.List;

public class ReportBatch {
  @JsonField(name = "uwl")
  public List<ReportRecord> whiteList = new ArrayList<>();

  @JsonField(name = "ubl")
  public List<ReportRecord> blackList = new ArrayList<>();

  @JsonField(name = "utl")
  public List<HeaderEntry> traceList = new ArrayList<>();

  public List<ReportRecord> getBlackList() {
    return blackList;
  }

  public List<ReportRecord> getWhiteList() {
    return whiteList;
  }

  public List<HeaderEntry> getTraceList() {
    return traceList;
  }

  /**
   * The setters replace the list reference without copying it, so passing null makes the matching
   * getter return null.
   */
  public void setBlackList(List<ReportRecord> blackList) {
    this.blackList = blackList;
  }

  public void setWhiteList(List<ReportRecord> whiteList) {
    this.whiteList = whiteList;
  }

  public void setTraceList(List<HeaderEntry> traceList) {
    this.traceList = traceList;
  }
}
