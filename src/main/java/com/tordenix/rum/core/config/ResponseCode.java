/*
 * Maps named config answer codes to their numeric values, which are read with getCode.
 */
package com.tordenix.rum.core.config;

/** Config answer codes besides the plain success (10000). */
public enum ResponseCode {
    NO_MODEL_ENABLE(20110);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
