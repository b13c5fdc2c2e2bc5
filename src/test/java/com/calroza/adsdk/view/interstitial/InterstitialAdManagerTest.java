/*
 * Tests InterstitialAdManager's load-then-show cycle. loadAd fetches the ad list and reports
 * onRequest and then onSuccess. Each showAd opens a dialog whose content holds an
 * InterstitialAdView, and its close button dismisses the dialog and reports onClose. Showing the
 * last queued ad asks the server for new ads, and a failed refill must leave the ad already on
 * screen clickable.
 */
package com.calroza.adsdk.view.interstitial;

import static com.calroza.adsdk.StubServer.await;
import static com.calroza.adsdk.StubServer.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;

import com.calroza.adsdk.RecordingListener;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.view.AdManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {
    @Rule
    public StubServer stub = new StubServer();
    private final RecordingListener listener = new RecordingListener();
    private InterstitialAdManager manager;

    @Before
    public void setUp() {
        AdManager.setAppKey("key-1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new InterstitialAdManager(activity, "interstitial");
        manager.setOnAdListener(listener);
    }

    /**
     * Fails unless the latest dialog is showing; the ad view is the first child of that dialog's
     * content frame.
     */
    private InterstitialAdView shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (InterstitialAdView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadsShowsReportsAndCloses() throws Exception {
        manager.loadAd();
        await(() -> listener.calls.contains("onSuccess"));
        // Exactly these two callbacks, in this order, before anything is shown.
        assertEquals(Arrays.asList("onRequest", "onSuccess"), listener.calls);

        manager.showAd();
        InterstitialAdView first = shown();
        await(() -> first.getAdimageView().getDrawable() != null && first.getLogo().getDrawable() != null
                && first.getAdIcon().getDrawable() != null);
        assertEquals(Color.rgb(220, 40, 40), color(first.getAdimageView()));
        assertEquals(Color.rgb(40, 160, 70), color(first.getLogo()));
        // Index 2 follows onRequest and onSuccess, and onClose at index 3 follows it.
        assertEquals("onShow", listener.calls.get(2));
        stub.expect(1, "mon.adsdk.example/s?ad=i1");
        stub.expect(1, "GET https://s.r.longyunad.com/", "rt=2", "id=i1");

        first.getCloseButton().performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("onClose", listener.calls.get(3));

        // the ad without pi was not queued: the second show is i2, the last one, so new ads are asked for
        stub.answer("interstitial", "not json");
        // The answer is set before showing, because showing i2, the last queued ad, triggers the
        // refill.
        manager.showAd();
        InterstitialAdView second = shown();
        await(() -> second.getAdimageView().getDrawable() != null);
        assertEquals(Color.rgb(40, 80, 220), color(second.getAdimageView()));
        // Two POSTs: the one from loadAd and the refill.
        await(() -> stub.server.received("POST").size() == 2);
        // i0 has no pi, so it never reaches the queue and is never reported.
        assertEquals(0, stub.server.received("id=i0").size());

        // a failed refill leaves the shown ad's click working
        await(() -> listener.calls.contains("onFailure:interstitial ad is null"));
        second.getAdimageView().performClick();
        stub.expect(1, "GET https://c.r.", "rt=3", "id=i2", "v=3");
    }

    @Test
    public void errorCodeOrNoAdsFail() throws Exception {
        // The error load fails first, and then a second loadAd on the same manager gets an empty
        // ad list.
        stub.answer("interstitial", "2");
        manager.loadAd();
        await(() -> listener.calls.contains("onFailure:error code 2"));

        stub.answer("interstitial", "{\"al\":[]}");
        manager.loadAd();
        await(() -> listener.calls.contains("onFailure:interstitial ad is null"));
    }
}
