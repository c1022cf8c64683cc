package com.tordenix.rum.android.sdk.event;

/** An event handed to an EventListener. */
public class RumEvent {
}
