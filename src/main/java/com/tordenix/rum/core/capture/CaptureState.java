/*
 * Two states: a capture service is either installed or not.
 */
package com.tordenix.rum.core.capture;

/** Install state of a capture service. */
public enum CaptureState {
    UNINSTALLED,
    INSTALLED
}
