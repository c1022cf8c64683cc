package com.tordenix.rum.android.sdk.webviewspi;

import android.webkit.WebView;

/**
 * Validation rules interface
 * 
 * <p>Responsibilities:
 * <ul>
 * <li>Validate OS support</li>
 * <li>Validate WebView state</li>
 * <li>Validate WebView identity</li>
 * <li>Validate progress range</li>
 * </ul>
 */
public interface Validator {


    /**
     * Check if OS is supported
     * 
     * @return true if OS is supported
     */
    boolean isSupported();

    /**
     * Check if progress is in valid range (0-100)
     * 
     * @param progress Progress value
     * @return true if progress is valid
     */
    boolean isValidProgress(int progress);

    /**
     * Check if WebView is valid
     * 
     * @param webView WebView object
     * @return true if WebView is valid
     */
    boolean isValidWebView(WebView webView);

    /**
     * Check if WebView identity is valid
     *
     * @param identity WebView identity
     * @return true if identity is valid
     */
    boolean isValidIdentity(String identity);

    /**
     * Check if string has value (not null or empty)
     * 
     * @param value String value
     * @return true if string has value
     */
    boolean hasValue(String value);

}
