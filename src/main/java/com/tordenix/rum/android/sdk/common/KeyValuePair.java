package com.tordenix.rum.android.sdk.common;

/**
 * Key-value pair class
 */
public class KeyValuePair {
    /**
     * Plain mutable pair. Both fields are public and null by default.
     */
    public String key;
    public String value;
}
