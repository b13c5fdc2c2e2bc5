package com.calroza.adsdk.example;

import static com.calroza.adsdk.StubServer.await;

import com.calroza.adsdk.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host app against the ad server stand-in (README: its own command; the test
 * suite leaves it out) and prints the requests that the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Rule
    public StubServer stub = new StubServer();

    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        await(() -> activity.nativeTitle.length() > 0 && stub.server.received("s.r.longyunad.com").size() == 1);
        StubServer.settle(500);
        System.out.println("native: first title \"" + activity.nativeTitle.getText() + "\"");
        System.out.println("requests the stand-in received:");
        for (String request : stub.server.received()) {
            System.out.println("  " + request);
        }
    }
}
