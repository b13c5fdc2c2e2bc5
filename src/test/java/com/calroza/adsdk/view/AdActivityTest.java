/*
 * Robolectric tests of AdActivity, the in-app page for an ad link. The page test reaches each view
 * by its position in the layout: first a title bar with the back arrow, title and progress bar,
 * then the WebView. It drives the WebView's chrome and view clients by hand to check the title and
 * the progress bar. It also checks that links are handed off to other activities and that the back
 * arrow closes the activity. A start intent without the URL extra must fail.
 */
package com.calroza.adsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calroza.adsdk.Installed;
import com.calroza.adsdk.widget.NumberProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void browsesTheAdPage() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra(AdActivity.URL, "http://www.adsdk.example/page");
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, start).setup().get();
        // Views are found by index. The content frame's child holds the title bar at 0 and the
        // WebView at 1, and the progress bar is the title bar's fourth child.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup titleBar = (ViewGroup) content.getChildAt(0);
        WebView webView = (WebView) content.getChildAt(1);
        ImageView back = (ImageView) titleBar.getChildAt(0);
        TextView title = (TextView) titleBar.getChildAt(1);
        NumberProgressBar progress = (NumberProgressBar) titleBar.getChildAt(3);

        assertEquals("http://www.adsdk.example/page", shadowOf(webView).getLastLoadedUrl());
        Bitmap arrow = ((BitmapDrawable) back.getDrawable()).getBitmap();
        // The back arrow image has a transparent corner and a dark grey pixel at (30, 24).
        assertEquals(Color.TRANSPARENT, arrow.getPixel(2, 2));
        assertEquals(Color.rgb(51, 51, 51), arrow.getPixel(30, 24));

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Ad page");
        assertEquals("Ad page", title.getText().toString());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        // The bar is shown while the page loads and hidden once progress reaches 100.
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // An APK link returns true, so the WebView does not load it, and the link is passed on as
        // a VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://dl.adsdk.example/app.apk"));
        Intent apk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://dl.adsdk.example/app.apk", apk.getAction() + " " + apk.getDataString());
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addCategory(Intent.CATEGORY_BROWSABLE);
        market.addDataScheme("market");
        // Once an activity that handles market links is on the device, a market URL is also handed
        // off to it.
        Installed.activity(activity, "com.example.market", market);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());

        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUrlThrows() {
        try {
            // Starting with no URL extra must throw during setup, with this exact message.
            Robolectric.buildActivity(AdActivity.class).setup();
            fail();
        } catch (RuntimeException e) {
            assertEquals("url can't be blank", e.getMessage());
        }
    }
}
