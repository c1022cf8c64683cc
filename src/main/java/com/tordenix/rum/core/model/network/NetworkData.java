/*
 * Holds the device's current connection description; every field has a plain getter and setter.
 */
package com.tordenix.rum.core.model.network;

/** Connection type ("wifi", "4g", ...), its subtype and the client address. */
public class NetworkData {
    /**
     * Reads "unknown" until set; subtype and local address start as null.
     */
    private String connectionType = "unknown";
    private String connectionSubtype;
    private String localAddress;

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionSubtype() {
        return connectionSubtype;
    }

    public void setConnectionSubtype(String connectionSubtype) {
        this.connectionSubtype = connectionSubtype;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }
}
