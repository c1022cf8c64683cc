/*
 * Holds one JSON-mapped record with a route, a name, a time and a list of HeaderEntry items.
 * ReportBatch keeps these records in its white and black lists.
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

import java.util.ArrayList;
import java.util.List;

public class ReportRecord {
  @JsonField(name = "r")
  public String route;

  @JsonField(name = "n")
  public String name;

  @JsonField(name = "rhr")
  public List<HeaderEntry> headers = new ArrayList<>();

  @JsonField(name = "t")
  public int time;

  public String getRoute() {
    return route;
  }

  public String getName() {
    return name;
  }

  public List<HeaderEntry> getHeaders() {
    return headers;
  }

  public int getTime() {
    return time;
  }

  public void setRoute(String route) {
    this.route = route;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTime(int time) {
    this.time = time;
  }

  /**
   * headers starts as an empty list, but this setter stores whatever reference it is given,
   * including null.
   */
  public void setHeaders(List<HeaderEntry> headers) {
    this.headers = headers;
  }
}
