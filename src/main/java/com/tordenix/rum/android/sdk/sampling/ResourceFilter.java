/*
 * Contract used by the connection wrapper: isIgnored decides whether a URL is wrapped at all, and
 * sample decides whether trace headers are injected and of which type.
 */
package com.tordenix.rum.android.sdk.sampling;

public interface ResourceFilter {

    SampleResult sample(String url);

    boolean isIgnored(String url);
}
