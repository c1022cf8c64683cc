/*
 * Process-wide holder of one mutable NetworkData instance that callers read and update in place.
 * saveLocalAddress also stores the connection type and address in SharedPreferences named after
 * the app key plus "_rum".
 */
package com.tordenix.rum.android.sdk.netinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.core.model.network.NetworkData;

public class NetworkInfoHolder {

    /**
     * getNetworkData returns this same object, so holders of it see later updates.
     */
    public static NetworkData networkData = new NetworkData();

    public static NetworkData getNetworkData() {
        return networkData;
    }

    /**
     * Null input is ignored. Only connection type and subtype are copied, and the other fields
     * keep their values.
     */
    public static void updateNetworkData(NetworkData input) {
        if (input == null) {
            return;
        }

        networkData.setConnectionType(input.getConnectionType());
        networkData.setConnectionSubtype(input.getConnectionSubtype());
    }

    public static void saveLocalAddress(String localAddress) {
        networkData.setLocalAddress(localAddress);

        // Requires OptionsHolder to already hold a context and app key. apply writes to disk
        // asynchronously.
        SharedPreferences mPrefs = Options.OptionsHolder.getInstance()
                .getContext().getSharedPreferences(Options.OptionsHolder.getInstance().getAppKey() +
                        "_rum", Context.MODE_PRIVATE);
        if (mPrefs != null) {
            SharedPreferences.Editor mEditor = mPrefs.edit();
            // Stores whichever connection type updateNetworkData last set, together with the new
            // address.
            mEditor.putString("net.model", networkData.getConnectionType());
            mEditor.putString("net.ip", networkData.getLocalAddress());
            mEditor.apply();
        }
    }

}
