/*
 * Carries one resource's request and response as read by capture code, with headers both as raw
 * text and as name-to-values maps.
 */
package com.tordenix.rum.core.model.network;

import java.util.List;
import java.util.Map;

/**
 * Request and response details of one resource, as the capture code read them.
 */
public class ResourceParams {
    public String url;
    public String protocolVersion;
    public String resourceMethod;
    public String requestHeader;
    public Map<String, List<String>> requestHeaderMap;
    public String responseHeader;
    public Map<String, List<String>> responseHeaderMap;
    public String responseContentType;
    public String responseConnection;
    public String responseContentEncoding;
    public long responseContentLength;
    public String responseBody;
    public int resourceStatus;
    public String requestErrorStack;
    public String requestErrorMsg;
    /**
     * A free map for any other data attached to this resource.
     */
    public Map<String, Object> property;
}
