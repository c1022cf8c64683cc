/*
 * Callback that receives each RumEvent, plus a separate notice when ready.
 */
package com.tordenix.rum.android.sdk.common;

import com.tordenix.rum.android.sdk.event.RumEvent;

public interface EventListener {
    void onEvent(RumEvent event);
    void onReady();
}
