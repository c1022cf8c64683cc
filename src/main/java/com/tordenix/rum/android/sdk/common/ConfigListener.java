/*
 * Callback through which implementers receive the Options object when options change.
 */
package com.tordenix.rum.android.sdk.common;

public interface ConfigListener {
    void onOptionsChanged(final Options options);
}
