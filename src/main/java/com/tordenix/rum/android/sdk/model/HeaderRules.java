/*
 * Holds two JSON-mapped string arrays: header rules under "hr" and parameter rules under "pr".
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

public class HeaderRules {
  @JsonField(name = "hr")
  public String[] headerRules;

  @JsonField(name = "pr")
  public String[] paramRules;
}
