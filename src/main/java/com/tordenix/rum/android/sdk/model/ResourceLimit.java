/*
 * Holds JSON-mapped HeaderRules under "wl" and a flow count under "fc".
 */
package com.tordenix.rum.android.sdk.model;

import annotation.JsonField;

public class ResourceLimit {
  @JsonField(name = "wl")
  public HeaderRules whitelist;

  @JsonField(name = "fc")
  public int flowCount;
}
