/*
 * A Robolectric test that starts a local StandInCollector before the application exists, points
 * the app at it through the rum.endpoint property, and then waits for the SDK to contact it.
 */
package com.tordenix.rum.example;

import com.tordenix.rum.stubs.StandInCollector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs ExampleApp under Robolectric against a stand-in collector, which prints what it receives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleAppRun {
    private static StandInCollector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new StandInCollector(0, "{\"rc\":10000,\"mc\":[{\"n\":\"customevent\",\"c\":1}]}");
        // This must run before Robolectric creates ExampleApp for the test method, because
        // onCreate reads the property only once; the port comes from getPort, not from a fixed
        // number.
        System.setProperty("rum.endpoint", "http://127.0.0.1:" + collector.getPort());
    }

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        // Polls every 200 ms for up to 40 s and waits only for an upload; after the wait it also
        // requires a config request.
        while (collector.uploads.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        if (collector.configRequests.isEmpty() || collector.uploads.isEmpty()) {
            throw new AssertionError("the collector got no config request or no upload");
        }
    }
}
