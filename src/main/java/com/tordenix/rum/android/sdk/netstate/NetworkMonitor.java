/*
 * Acts as a network callback that keeps a NetworkData snapshot current. It rebuilds the snapshot
 * on construction and on each available, capabilities-changed or lost event, stores it in the
 * static lastData and pushes it to NetworkInfoHolder. getInstance keeps one instance per process,
 * built with the first context passed in. collectNetworkData maps the active network type to a
 * connection-type label and refines mobile links through TelephonyManager. It returns null when
 * network state cannot be read at all.
 */
package com.tordenix.rum.android.sdk.netstate;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.netinfo.NetworkInfoHolder;
import com.tordenix.rum.android.sdk.util.PermissionUtils;
import com.tordenix.rum.core.model.network.NetworkData;

import com.tordenix.rum.android.sdk.json.JsonUtil;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

  public static final String TAG = "NetworkMonitor";

  public final Context context;
  public static volatile NetworkMonitor mInstance;
  /**
   * This field is static, so all instances share it. It holds null whenever the last collection
   * could not read the network.
   */
  public static NetworkData lastData;

  public NetworkMonitor(Context context) {
    // Collecting at construction means lastData and NetworkInfoHolder hold a snapshot before any
    // callback is registered.
    this.context = context;
    NetworkData data = collectNetworkData();
    lastData = data;
    NetworkInfoHolder.updateNetworkData(data);
  }

  /**
   * Later calls ignore their context argument and return the first instance.
   */
  public static synchronized NetworkMonitor getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new NetworkMonitor(context);
    }
    return mInstance;
  }

  /**
   * Cannot be used while offline
   *
   * @return NetworkData
   */
  public NetworkData collectNetworkData() {
    NetworkData networkData = new NetworkData();
    ConnectivityManager connectivityManager = getConnectivityManager(context);
    if (connectivityManager == null) {
      Logger.warning(TAG, "ConnectivityManager is null and cannot check network status");
      return null;
    }

    // Without ACCESS_NETWORK_STATE the result is null, and callers store that null as the current
    // snapshot.
    if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
      Logger.warning(TAG, "No permission (ACCESS_NETWORK_STATE) to check network status.");
      return null;
    }

    // From here on, any Throwable is only logged, and the partly filled networkData is returned
    // instead of null.
    try {
      NetworkInfo info = connectivityManager.getActiveNetworkInfo();
      if (info == null) {
        Logger.warning(TAG, "Network is null and cannot check network status");
        return null;
      }

      int type = info.getType();
      // Types other than mobile, Wi-Fi and Ethernet leave the connection type unset.
      switch (type) {
        case ConnectivityManager.TYPE_MOBILE:
          networkData.setConnectionType("4g");
          break;
        case ConnectivityManager.TYPE_WIFI:
          networkData.setConnectionType("wifi");
          break;
        case ConnectivityManager.TYPE_ETHERNET:
          // Local Ethernet
          networkData.setConnectionType("ethernetid");
          break;
        default:
          // OTHER ,
          // DUMMY
          // MOBILE_MMS ,
          // MOBILE_SUPL 类型使用默认值
          break;
      }
      // Android 10 之后可以查询出 4g 网络下的 5g 网络系列
      if (type == ConnectivityManager.TYPE_MOBILE
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On API 29 and later, mobile links are refined with getDataNetworkType. The "4g" set
        // above stays if there is no active network, the capabilities lack cellular transport or
        // no TelephonyManager is available.
        Network nw = connectivityManager.getActiveNetwork();
        if (nw != null) {
          NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(nw);
          if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
              int networkType = telephonyManager.getDataNetworkType();
              networkData.setConnectionType(mapDataNetworkType(networkType));
            }
          }
        }
      } else if (type == ConnectivityManager.TYPE_MOBILE) {
        // Below API 29 the same refinement uses the older getNetworkType.
        Network nw = connectivityManager.getActiveNetwork();
        if (nw != null) {
          NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(nw);
          if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
              int networkType = telephonyManager.getNetworkType();
              networkData.setConnectionType(mapDataNetworkType(networkType));
            }
          }
        }
      }
      // The subtype name is set for every type, including those the switch left unset.
      networkData.setConnectionSubtype(info.getSubtypeName());
    } catch (Throwable e) {
      Logger.warning(TAG, "Failed get network info, %s", e.getMessage());
    }
    return networkData;
  }

  @Override
  public void onAvailable(@NonNull Network network) {
    super.onAvailable(network);
    // Each callback re-reads the active network rather than using the network argument, then
    // replaces lastData even when the result is null.
    NetworkData data = collectNetworkData();
    lastData = data;
    NetworkInfoHolder.updateNetworkData(data);
    Logger.debug(TAG, "network onAvailable: ".concat(JsonUtil.toJson(lastData)));
  }

  @Override
  public void onCapabilitiesChanged(
      @NonNull Network network, @NonNull NetworkCapabilities capabilities) {
    super.onCapabilitiesChanged(network, capabilities);
    NetworkData data = collectNetworkData();
    lastData = data;
    NetworkInfoHolder.updateNetworkData(data);
    Logger.debug(TAG, "network onCapabilitiesChanged: ".concat(JsonUtil.toJson(lastData)));
  }

  @Override
  public void onLost(@NonNull Network network) {
    super.onLost(network);
    // When no other network is active, the re-read returns null, and that null replaces lastData.
    NetworkData data = collectNetworkData();
    lastData = data;
    NetworkInfoHolder.updateNetworkData(data);
    Logger.debug(TAG, "network onLost: ".concat(JsonUtil.toJson(lastData)));
  }

  /**
   * Maps TelephonyManager types as follows: GPRS and EDGE to "2g", LTE to "4g", HSDPA, HSUPA, HSPA
   * and HSPAP to "3g other", and NR to "5g". Every other value, including unknown, maps to "4g".
   * Example: NETWORK_TYPE_EDGE gives "2g".
   */
  public final String mapDataNetworkType(int networkType) {
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
        return "2g";
      case TelephonyManager.NETWORK_TYPE_LTE:
        return "4g";
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        return "3g other";
      case TelephonyManager.NETWORK_TYPE_NR:
        return "5g";
      default:
        return "4g";
    }
  }

  /**
   * 将 networkType 映射为网络类型名称
   *
   * @param networkType networkType
   * @return String
   */
  public String getNetworkTypeName(int networkType) {
    return mapDataNetworkType(networkType);
  }

  @Nullable
  public static ConnectivityManager getConnectivityManager(Context context) {
    // Logs and returns null when the system service is unavailable. collectNetworkData and install
    // check for that null.
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      Logger.warning(TAG, "ConnectivityManager is null and cannot check network status");
    }
    return manager;
  }
}
