/*
 * Defines two callbacks: onResponse receives the server's ResponseData and onRequest receives a
 * ReportConfig.
 */
package com.tordenix.rum.android.sdk.model;

public interface ResponseListener {
  void onResponse(ResponseData responseData);

  void onRequest(ReportConfig reportConfig);
}
