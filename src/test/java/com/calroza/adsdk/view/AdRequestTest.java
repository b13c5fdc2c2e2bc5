/*
 * Robolectric tests of the ad request: the first request a manager sends, and the failure reported
 * when no app key is set. The stub server answers each ad space from its data, and stub.answer can
 * put a fixed body ahead of that data.
 */
package com.calroza.adsdk.view;

import static com.calroza.adsdk.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calroza.adsdk.RecordingListener;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.utils.SharedPreferencesUtil;
import com.calroza.adsdk.view.banner.AdBannerManager;
import com.calroza.adsdk.view.interstitial.InterstitialAdManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    @Rule
    public StubServer stub = new StubServer();

    @Test
    public void firstRequestPostsTheRequestModelAndParsesTheAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        // A saved location is sent as lat and lng in the request.
        SharedPreferencesUtil.saveData(context, "LOCATION", "30.5,114.3");
        AdManager.setAppKey("key-1");
        final AdBannerManager manager = new AdBannerManager(context, "banner");
        // The banner manager sends its request on construction, with no loadAd call.
        await(() -> manager.responseModel != null);

        String post = stub.server.received("POST").get(0);
        assertTrue(post, post.startsWith("POST https://ga.a.adsdk.example/ "));
        for (String field : new String[]{"as=banner", "at=1", "pid=key-1", "sv=2.1.1", "lat=30.5", "lng=114.3", "os=android", "rt=1"}) {
            // Wrapping the form body in an ampersand on each side matches whole fields only, so
            // pid=key-1 cannot match pid=key-10.
            assertTrue(field + " in " + post, ("&" + post.split(" ")[2] + "&").contains("&" + field + "&"));
        }
        // Il, al and the first entry's fields come from the stub's answer for the banner space.
        assertEquals(3, manager.responseModel.getIl());
        ADModel first = manager.responseModel.getAl().get(0);
        assertEquals("b1", first.getId());
        assertEquals(1, first.getA());
        assertEquals("http://img.adsdk.example/files/ad1.png", first.getPi());
        assertEquals("http://mon.adsdk.example/s?ad=b1", first.getMo().get(0).getS());
    }

    @Test
    public void missingAppKeyIsReportedWhenTheAppHasNoMetaData() throws Exception {
        // An answer of 1 makes the request fail with error code 1.
        stub.answer("no_key", "1");
        AdManager.setAppKey(null);
        RecordingListener listener = new RecordingListener();
        InterstitialAdManager manager = new InterstitialAdManager(RuntimeEnvironment.getApplication(), "no_key");
        manager.setOnAdListener(listener);
        manager.loadAd();
        await(() -> listener.calls.contains("onFailure:error code 1"));
        // With no key, the first callback is the missing-key failure, which comes before the error
        // code one.
        assertEquals("onFailure:CALROZA_APP_KEY not found! Please in AndroidManifest.xml configuration", listener.calls.get(0));
    }
}
