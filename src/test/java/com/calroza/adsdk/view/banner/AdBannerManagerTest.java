/*
 * Drives AdBannerManager under Robolectric against the StubServer rule. Each test builds a manager
 * for an ad space, attaches its banner to a fresh activity and waits for the served ads to load
 * into the pager. The main test follows one banner through display, impression reports, the timed
 * page turn that asks for new ads, a refill whose answer does not parse, a click, teardown and the
 * close button. The other tests check closing without a listener, a bare numeric error answer, and
 * the limit on repeated requests for a space that yields no ads.
 */
package com.calroza.adsdk.view.banner;

import static com.calroza.adsdk.StubServer.await;
import static com.calroza.adsdk.StubServer.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.calroza.adsdk.RecordingListener;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.view.AdManager;
import com.calroza.adsdk.view.banner.adapter.ViewPagerAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdBannerManagerTest {
    @Rule
    public StubServer stub = new StubServer();
    /**
     * Records callbacks in order, so the last entry of listener.calls is always the newest
     * callback.
     */
    private final RecordingListener listener = new RecordingListener();
    private Activity activity;

    @Before
    public void setUp() {
        AdManager.setAppKey("key-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Attaches the recording listener and makes the banner the activity's whole content view
     * before the load finishes.
     */
    private AdBannerManager banner(String space) {
        AdBannerManager manager = new AdBannerManager(activity, space);
        manager.setOnAdListener(listener);
        activity.setContentView(manager.getBannerView());
        return manager;
    }

    @Test
    public void showsTurnsReportsAndCloses() throws Exception {
        AdBannerManager manager = banner("banner");
        AdBanner view = (AdBanner) manager.getBannerView();
        ViewPagerAdapter adapter = (ViewPagerAdapter) view.getViewPager().getAdapter();
        // Both pages and the logo must have drawables; getCount alone turns true before the images
        // arrive.
        await(() -> adapter.getCount() == 2 && ((ImageView) adapter.getList().get(1)).getDrawable() != null
                && ((ImageView) adapter.getList().get(0)).getDrawable() != null && view.getLogo().getDrawable() != null);
        List<View> pages = adapter.getList();
        assertEquals(View.VISIBLE, view.getVisibility());
        // color reads the pixel colour of the drawn image, so each page is matched to the image
        // served for its ad.
        assertEquals(Color.rgb(220, 40, 40), color((ImageView) pages.get(0)));
        assertEquals(Color.rgb(40, 80, 220), color((ImageView) pages.get(1)));
        assertEquals(Color.rgb(40, 160, 70), color(view.getLogo()));
        assertNotNull(view.getAdIcon().getDrawable());
        // Only the first page has been on screen so far: b1 has one monitor hit and one impression
        // report, and b2 has none.
        stub.expect(1, "mon.adsdk.example/s?ad=b1");
        stub.expect(1, "GET https://s.r.adsdk.example/", "rt=2", "id=b1");
        assertEquals(0, stub.server.received("id=b2").size());

        // il is 3 s: the pager turns to the last page, which reports b2 and asks for new ads
        stub.answer("banner", "not json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, view.getViewPager().getCurrentItem());
        // Two POSTs: the first load and the refill.
        stub.expect(2, "POST");
        stub.expect(1, "mon.adsdk.example/s?ad=b2");
        stub.expect(1, "GET https://s.r.adsdk.example/", "rt=2", "id=b2");

        // an answer that does not parse leaves the shown ads working
        await(() -> listener.calls.contains("onFailure:banner ad is null"));
        // Page 1 holds b2, which was loaded before the failed refill, so its click must still be
        // reported.
        pages.get(1).performClick();
        stub.expect(1, "GET https://c.r.adsdk.example/", "rt=3", "id=b2", "v=2");

        // After onDestory the pager must stop turning: ten seconds span several 3 s intervals, yet
        // the current item does not change.
        manager.onDestory();
        int page = view.getViewPager().getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(page, view.getViewPager().getCurrentItem());

        // Child 3 of the banner is the close control; the next test uses the same index.
        view.getChildAt(3).performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("onClose", listener.calls.get(listener.calls.size() - 1));
    }

    @Test
    public void closesWithoutAListener() throws Exception {
        // A single ad, so the pager has one page; visibility is the only signal to wait for,
        // because no listener is set.
        stub.answer("banner_plain", "{\"il\":3,\"al\":[{\"id\":\"p1\",\"a\":1}]}");
        // setOnAdListener is never called here, so closing must work with the listener unset.
        AdBanner view = (AdBanner) new AdBannerManager(activity, "banner_plain").getBannerView();
        await(() -> view.getVisibility() == View.VISIBLE);
        view.getChildAt(3).performClick();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void errorCodeFails() throws Exception {
        // A bare number as the whole body reaches the listener as an error code in the failure
        // message.
        stub.answer("banner_error", "3");
        banner("banner_error");
        await(() -> listener.calls.contains("onFailure:error code 3"));
    }

    @Test
    public void emptyAnswerIsRetriedTenTimesAtMost() {
        banner("banner_without_ads");
        // After ten POSTs the clock runs another 30 s and the count must still be ten, so the
        // retries stop there.
        await(() -> stub.server.received("POST").size() == 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        stub.expect(10, "POST");
    }
}
