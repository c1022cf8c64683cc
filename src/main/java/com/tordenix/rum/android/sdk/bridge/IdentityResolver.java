/*
 * Declares two identity lookups: one without input, one taking a key.
 */
package com.tordenix.rum.android.sdk.bridge;

public interface IdentityResolver {
    String getIdentity();
    String resolveIdentity(String key);
}
