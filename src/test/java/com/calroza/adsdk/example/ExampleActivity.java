/*
 * Builds a sample host screen in code and starts one ad of each format in it. A splash goes in a
 * frame at the top and a banner view under the title text. An interstitial is shown as soon as it
 * reports success, and a native ad's first title fills the text view. Every OnAdListener callback
 * is printed with its format name, so a run's console shows the order of events.
 */
package com.calroza.adsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calroza.adsdk.listener.OnAdListener;
import com.calroza.adsdk.view.AdManager;
import com.calroza.adsdk.view.banner.AdBannerManager;
import com.calroza.adsdk.view.interstitial.InterstitialAdManager;
import com.calroza.adsdk.view.natives.LYNativeResponse;
import com.calroza.adsdk.view.natives.NativeAdLoadListener;
import com.calroza.adsdk.view.natives.NativeAdManager;
import com.calroza.adsdk.view.splash.SplashAd;

import java.util.List;

/** A host app's Activity that embeds each ad format, as an app would; it prints every callback. */
public class ExampleActivity extends Activity {
    /**
     * Public so that ExampleRun can wait until the native ad's title has arrived.
     */
    public TextView nativeTitle;

    /** Prints each callback of one ad format. */
    static class PrintingListener implements OnAdListener {
        /**
         * Prefix for every printed line, such as splash or banner, so each line's ad format can be
         * told apart.
         */
        private final String format;

        PrintingListener(String format) {
            this.format = format;
        }

        void print(String call) {
            System.out.println(format + ": " + call);
        }

        @Override public void onRequest() { print("onRequest"); }
        @Override public void onSuccess() { print("onSuccess"); }
        @Override public void onFailure(String msg) { print("onFailure " + msg); }
        @Override public void onShow() { print("onShow"); }
        @Override public void onClick(int code) { print("onClick " + code); }
        @Override public void downloadSuccess() { print("downloadSuccess"); }
        @Override public void onClose() { print("onClose"); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate for the theme to take effect on the window.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        // Set first because building the banner manager already sends a request that carries the
        // key.
        AdManager.setAppKey("example-app-key");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout splashContainer = new FrameLayout(this);
        layout.addView(splashContainer);
        nativeTitle = new TextView(this);
        layout.addView(nativeTitle);
        setContentView(layout);

        // The splash needs a container in the layout to draw into, so the frame is added before
        // setContentView.
        new SplashAd(this, splashContainer, "splash").setOnAdListener(new PrintingListener("splash"));

        AdBannerManager banner = new AdBannerManager(this, "banner");
        banner.setOnAdListener(new PrintingListener("banner"));
        // The banner's view is added to the layout after the listener is set, so every callback of
        // its request is printed.
        layout.addView(banner.getBannerView());

        final InterstitialAdManager interstitial = new InterstitialAdManager(this, "interstitial");
        interstitial.setOnAdListener(new PrintingListener("interstitial") {
            @Override
            public void onSuccess() {
                super.onSuccess();
                // Called from onSuccess, so the interstitial is displayed only after loadAd's
                // request has succeeded.
                interstitial.showAd();
            }
        });
        interstitial.loadAd();

        // Asks for one native ad. The listener uses the first entry's title and records an
        // impression against the text view that shows it.
        new NativeAdManager(this, "native", 1, new NativeAdLoadListener() {
            @Override
            public void onNativeLoad(List<LYNativeResponse> ads) {
                System.out.println("native: onNativeLoad " + ads.size() + " ads");
                nativeTitle.setText(ads.get(0).getTitle());
                ads.get(0).recordImpression(nativeTitle);
            }

            @Override
            public void onNativeFail() {
                System.out.println("native: onNativeFail");
            }
        }).loadAd();
    }
}
