/*
 * Tests NativeAdManager and the LYNativeResponse objects it hands to a NativeAdLoadListener. load
 * clears loaded, starts a load and waits until either callback fires, then returns the list, which
 * is null on failure. load never resets failed, so a test that loads again after a failure has to
 * clear it first. The tests cover the fields copied from the served ads, the download confirmation
 * dialog and its policies, an app that is already installed, and responses from an earlier load
 * that must still report and click after a later load fails.
 */
package com.calroza.adsdk.view.natives;

import static com.calroza.adsdk.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroza.adsdk.Installed;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.utils.DownUtil;
import com.calroza.adsdk.view.AdManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdManagerTest {
    @Rule
    public StubServer stub = new StubServer();
    private Activity activity;
    private List<LYNativeResponse> loaded;
    private boolean failed;
    private final NativeAdLoadListener listener = new NativeAdLoadListener() {
        @Override
        public void onNativeLoad(List<LYNativeResponse> responses) {
            loaded = responses;
        }

        @Override
        public void onNativeFail() {
            failed = true;
        }
    };

    @Before
    public void setUp() {
        AdManager.setAppKey("key-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An AppCompat theme is required because the download confirmation is an AppCompat
        // AlertDialog.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
    }

    private List<LYNativeResponse> load(String space) {
        // Cleared so a list left over from an earlier load cannot end the wait early.
        loaded = null;
        new NativeAdManager(activity, space, 1, listener).loadAd();
        await(() -> loaded != null || failed);
        return loaded;
    }

    private Intent nextService() {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /**
     * Collects the text of every TextView under view, depth first, so the dialog's title, message
     * and button labels can be checked without knowing its layout.
     */
    private static void texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }

    @Test
    public void loadsReportsAndConfirmsTheDownload() {
        List<LYNativeResponse> ads = load("native");
        assertEquals(2, ads.size());
        LYNativeResponse page = ads.get(0), app = ads.get(1);
        assertEquals("Landing title", page.getTitle());
        assertEquals("A page ad", page.getDesc());
        assertEquals("http://img.adsdk.example/files/icon.png", page.getIconUrl());
        assertEquals("http://img.adsdk.example/files/ad1.png", page.getImageUrl());
        assertEquals("http://img.adsdk.example/files/logo.png", page.getAdLogoUrl());
        assertEquals("http://img.adsdk.example/files/mark.png", page.getAdIcon());
        assertFalse(page.isDownloadApp());
        assertEquals("Game", app.getTitle());
        assertEquals("com.example.game", app.getAppPackage());
        assertTrue(app.isDownloadApp());

        View adView = new View(activity);
        // Two impressions are recorded, yet only one monitor hit and one report are expected
        // below, so a repeat is not reported again.
        app.recordImpression(adView);
        app.recordImpression(adView);
        app.handleClick(adView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        List<String> shown = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Game", "A game to download", "下载", "取消")));
        // Nothing is downloaded until the dialog is confirmed.
        assertNull(nextService());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = nextService();
        assertEquals(DownUtil.class.getName(), service.getComponent().getClassName());
        assertEquals("com.example.game", ((ADModel) service.getParcelableExtra("AL")).getPn());
        stub.expect(1, "mon.adsdk.example/start?ad=n2");
        stub.expect(1, "mon.adsdk.example/s?ad=n2");
        stub.expect(1, "GET https://s.r.adserver.example/", "rt=2", "id=n2");
        stub.expect(1, "GET https://c.r.adserver.example/", "rt=3", "id=n2");
    }

    @Test
    public void confirmPolicies() {
        LYNativeResponse app = load("native").get(1);
        View adView = new View(activity);

        // With ALWAYS, the negative button dismisses the dialog and nothing starts.
        app.setDownAPPConfirmPolicy(NativeAdManager.DOWNLOAD_APP_CONFIRM_ALWAYS);
        app.handleClick(adView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(nextService());

        // Under Robolectric's default network, ONLY_MOBILE opens a new dialog and still starts
        // nothing.
        app.setDownAPPConfirmPolicy(NativeAdManager.DOWNLOAD_APP_CONFIRM_ONLY_MOBILE);
        app.handleClick(adView);
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextService());

        // On an active Wi-Fi connection, the same policy starts the download at once without a
        // dialog.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.handleClick(adView);
        assertEquals(DownUtil.class.getName(), nextService().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(null);
        // NEVER downloads without asking, even when there is no active network.
        app.setDownAPPConfirmPolicy(NativeAdManager.DOWNLOAD_APP_CONFIRM_NEVER);
        app.handleClick(adView);
        assertEquals(DownUtil.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void installedPackageIsNoDownload() {
        // The package is installed before the load, so the game ad is no longer flagged as a
        // download.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        List<LYNativeResponse> ads = load("native");
        assertEquals(2, ads.size());
        assertFalse(ads.get(1).isDownloadApp());
    }

    @Test
    public void loadedAdsStillReportAndClickAfterAFailedLoad() throws Exception {
        stub.answer("native_more", "{\"t\":5,\"al\":[{\"id\":\"n8\",\"a\":1,\"s\":1,\"mo\":[{\"s\":\"http://mon.adsdk.example/s?ad=n8\"}],"
                + "\"cu\":\"http://www.adsdk.example/n8\"},{\"id\":\"n9\",\"a\":9,\"dplurl\":\"calroza://open/n9\",\"cu\":\"http://www.adsdk.example/n9\"}]}");
        NativeAdManager manager = new NativeAdManager(activity, "native_more", 1, listener);
        manager.loadAd();
        await(() -> loaded != null);
        List<LYNativeResponse> ads = loaded;
        // Changed after the first load, so the second loadAd on the same manager fails.
        stub.answer("native_more", "not json");
        manager.loadAd();
        await(() -> failed);

        // n9: an app takes its deep link, and it has no monitors; n8: s 1 and a monitor without a click URL
        IntentFilter deepLink = new IntentFilter(Intent.ACTION_VIEW);
        deepLink.addCategory(Intent.CATEGORY_DEFAULT);
        deepLink.addDataScheme("calroza");
        Installed.activity(activity, "com.example.deep", deepLink);
        View adView = new View(activity);
        ads.get(1).recordImpression(adView);
        ads.get(1).handleClick(adView);
        assertEquals("calroza://open/n9", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // n8 has no deep link, so its click opens cu in the browser.
        ads.get(0).handleClick(adView);
        assertEquals("http://www.adsdk.example/n8", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        stub.expect(1, "GET https://s.r.adserver.example/", "id=n9", "v=5");
        stub.expect(1, "GET https://c.r.adserver.example/", "id=n8", "v=5");
    }

    @Test
    public void errorCodeOrNoAdsFail() throws Exception {
        stub.answer("native_error", "1");
        stub.answer("native_none", "{\"al\":[]}");
        assertNull(load("native_error"));
        // load does not reset failed, so it is cleared here to prove that the second load fails on
        // its own.
        failed = false;
        assertNull(load("native_none"));
        assertTrue(failed);
    }
}
