/*
 * Checks that the network state is attached to resource events. A request made before a simulated
 * switch to Wi-Fi carries the earlier model, one made after carries wifi, and the di value from
 * the config answer shows up as ip. The urlconnection capture is on too, so that requests made
 * through wrapIfActive produce the resource events that carry this net data.
 */
package com.tordenix.rum.android.sdk.netstate;

import static com.tordenix.rum.android.sdk.RumTestSupport.awaitConfigRequest;
import static com.tordenix.rum.android.sdk.RumTestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordenix.rum.android.sdk.RumTestSupport;
import com.tordenix.rum.android.sdk.capture.CaptureURLConnectionService;
import com.tordenix.rum.android.sdk.capture.TargetServer;
import com.tordenix.rum.stubs.StandInCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaptureNetStateServiceTest {
    @Rule
    public final TargetServer target = new TargetServer();

    @Test
    public void networkChangeAndConfigAddressReachLaterEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before start, so the SDK can read the connectivity state from the beginning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        StandInCollector collector = RumTestSupport.start("{\"rc\":10000,\"di\":\"10.1.2.3\",\"mc\":[{\"n\":\"statechange\",\"c\":1},"
                + "{\"n\":\"urlconnection\",\"c\":1}]}");
        awaitConfigRequest(collector, 1);
        request(target.url("127.0.0.1", "/before"));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The shadow's active network becomes a connected Wi-Fi network; the change then reaches
        // the SDK through the callbacks called below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every callback registered with the ConnectivityManager gets onAvailable with the new
        // active network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        request(target.url("127.0.0.1", "/after"));

        Map<?, ?> before = (Map<?, ?>) awaitEvent(collector, e -> "/before".equals(e.get("name"))).get("net");
        Map<?, ?> after = (Map<?, ?>) awaitEvent(collector, e -> "/after".equals(e.get("name"))).get("net");
        // Before any callback, the request carries 4g as its model.
        assertEquals("4g", before.get("model"));
        assertEquals("wifi", after.get("model"));
        assertEquals("10.1.2.3", after.get("ip"));
    }

    /**
     * Reads the response so the capture sees a complete exchange; getInputStream throws on an
     * error status, so only paths that answer 200 suit this helper.
     */
    static void request(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) CaptureURLConnectionService.wrapIfActive(new URL(url).openConnection());
        connection.connect();
        connection.getInputStream().close();
    }
}
