/*
 * Tests SplashAd, which loads an ad into the given container as a SplashAdView holding a
 * MyADWebView at child 0 and a countdown TextView at child 1. The view stays invisible until its
 * page reports progress 100; then it shows and reports onShow, and its countdown starts. It closes
 * once, whether the timer text is tapped or the countdown ends, and not at all after destory.
 * Clicks come in through the page's JavaScript interface and report the coordinates of the last
 * touch.
 */
package com.calroza.adsdk.view.splash;

import static com.calroza.adsdk.StubServer.await;
import static com.calroza.adsdk.StubServer.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calroza.adsdk.RecordingListener;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.view.AdActivity;
import com.calroza.adsdk.view.AdManager;
import com.calroza.adsdk.widget.MyADWebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    @Rule
    public StubServer stub = new StubServer();
    private final RecordingListener listener = new RecordingListener();
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        AdManager.setAppKey("key-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    private SplashAd splash(String space) {
        SplashAd splash = new SplashAd(activity, container, space);
        splash.setOnAdListener(listener);
        return splash;
    }

    /** Loads the splash ad and lets its page report progress 100, as the WebView would. */
    private SplashAd display(String space) {
        SplashAd splash = splash(space);
        await(() -> container.getChildCount() == 1);
        MyADWebView webView = (MyADWebView) splash.getSplashAdView().getChildAt(0);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        return splash;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock, running every task posted within that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsCountsDownClosesOnceAndClicksThrough() {
        splash("splash");
        await(() -> container.getChildCount() == 1);
        SplashAdView view = (SplashAdView) container.getChildAt(0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        MyADWebView webView = (MyADWebView) view.getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The ad image is written into HTML that is loaded as data, not fetched by URL.
        assertTrue(page.data, page.data.contains("<img id=\"ad\" src=\"http://img.adsdk.example/files/ad1.png\""));

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("onShow", listener.calls.get(listener.calls.size() - 1));
        TextView timer = (TextView) view.getChildAt(1);
        idle(2);
        // The label combines the seconds left with the close text.
        assertEquals("4 | 关闭", timer.getText().toString());
        stub.expect(1, "mon.adsdk.example/s?ad=s1");
        stub.expect(1, "GET https://s.r.adsdk.example/", "rt=2", "id=s1");

        // The timer is tapped to close, and then six more seconds let the countdown pass zero;
        // onClose must still appear only once.
        timer.performClick();
        idle(6);
        assertEquals(1, Collections.frequency(listener.calls, "onClose"));

        // Down at (10, 20) and up at (30, 40) supply the coordinates the click monitor reports
        // below.
        touch(webView, MotionEvent.ACTION_DOWN, 10, 20);
        touch(webView, MotionEvent.ACTION_UP, 30, 40);
        ((SplashAdView.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("adClickListener")).onAdClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.adsdk.example/s1", started.getStringExtra("URL"));
        stub.expect(1, "GET https://c.r.adsdk.example/", "rt=3", "id=s1");
        stub.expect(1, "mon.adsdk.example/c?ad=s1&x=10.0&y=20.0&ux=30.0&uy=40.0");
    }

    @Test
    public void countdownClosesAtZeroUnlessDestroyed() {
        display("splash");
        // Seven seconds take the countdown to its end without any tap.
        idle(7);
        assertEquals(1, Collections.frequency(listener.calls, "onClose"));

        listener.calls.clear();
        // The container is emptied so that display's wait for exactly one child sees the new view.
        container.removeAllViews();
        // destory is called right after display, so the countdown that follows must never close.
        display("splash").destory();
        idle(7);
        assertEquals(0, Collections.frequency(listener.calls, "onClose"));
    }

    @Test
    public void missingAdOrErrorCodeFails() throws Exception {
        stub.answer("splash_none", "{\"al\":[]}");
        stub.answer("splash_no_pi", "{\"al\":[{\"id\":\"x\",\"a\":1}]}");
        stub.answer("splash_error", "4");
        splash("splash_none");
        splash("splash_no_pi");
        splash("splash_error");
        // Three spaces load at once, and each must fail exactly once.
        await(() -> listener.calls.size() == 3);
        assertEquals(2, Collections.frequency(listener.calls, "onFailure:splash ad is null"));
        assertTrue(listener.calls.contains("onFailure:error code 4"));
        // No splash view is added to the container on any failure.
        assertEquals(0, container.getChildCount());
    }
}
