/*
 * Robolectric tests of the DownUtil download service and the install receiver, run against the
 * stub server. setUp loads a native ad first. tearDown empties the static download map and
 * FileProvider's static root cache, so no test sees another test's state. Each test starts a
 * download by building the service with an ADModel extra. It then checks the saved APK, the
 * notification, the installer intent, which monitoring URLs reach the server, and that a
 * PACKAGE_ADDED broadcast for the downloaded package opens that app and reports it.
 */
package com.calroza.adsdk.utils;

import static com.calroza.adsdk.StubServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.calroza.adsdk.Installed;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.MoModel;
import com.calroza.adsdk.receive.AppReceiver;
import com.calroza.adsdk.view.AdManager;
import com.calroza.adsdk.view.natives.LYNativeResponse;
import com.calroza.adsdk.view.natives.NativeAdLoadListener;
import com.calroza.adsdk.view.natives.NativeAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The app download service and the install receiver. */
@RunWith(RobolectricTestRunner.class)
public class DownUtilTest {
    /**
     * The APK the stub serves. It is also the key under which the finished download is kept in
     * map_downloadsuccess.
     */
    private static final String APK = "http://dl.adsdk.example/files/app.apk";
    /**
     * JSON for an MoModel's dl field, with one URL per download phase. The [clickid] token is
     * filled with the ad's click id, as the complete request with cid=CID7 shows.
     */
    private static final String DL = "{\"download_complete\":\"http://mon.adsdk.example/complete?cid=[clickid]\","
            + "\"install\":\"http://mon.adsdk.example/install\",\"installed\":\"http://mon.adsdk.example/installed\"}";
    @Rule
    public StubServer stub = new StubServer();
    private Activity activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        AdManager.setAppKey("key-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        // the manager of a loaded ad is the registered download listener
        final boolean[] loaded = new boolean[1];
        new NativeAdManager(activity, "native", 1, new NativeAdLoadListener() {
            public void onNativeLoad(List<LYNativeResponse> list) { loaded[0] = true; }
            public void onNativeFail() { }
        }).loadAd();
        // await runs the main looper, so the load callback can run while the test waits.
        await(() -> loaded[0]);
    }

    @After
    public void tearDown() throws Exception {
        DownUtil.map_downloadsuccess.clear();
        // FileProvider keeps each authority's roots in a static cache; each test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection is needed to reach and clear it.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Delivers PACKAGE_ADDED to the receivers that the manifest declares for it, as Android does. */
    private void packageAdded(String packageName) throws Exception {
        // The data URI uses the package scheme followed by the package name, the same form the
        // system uses for this broadcast.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails if the manifest does not declare AppReceiver as the first receiver for this
        // broadcast.
        assertEquals(AppReceiver.class.getName(), receivers.get(0).activityInfo.name);
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(activity, intent);
        }
    }

    /**
     * Builds a downloadable ad with two monitoring entries, one holding the dl JSON and one
     * holding a d URL, so both kinds of report can be counted.
     */
    private ADModel ad(String cu, String clickId) {
        ADModel ad = new ADModel();
        ad.setId("d1");
        ad.setCu(cu);
        ad.setAn("Game");
        ad.setPn("com.example.game");
        ad.setGdtclickid(clickId);
        MoModel withDl = new MoModel();
        withDl.setDl(DL);
        MoModel withD = new MoModel();
        withD.setD("http://mon.adsdk.example/d");
        ad.setMo(Arrays.asList(withDl, withD));
        return ad;
    }

    private void download(ADModel ad) {
        // Runs create and then onStartCommand with flags 0 and start id 1, the way the system
        // would start the service.
        Robolectric.buildService(DownUtil.class, new Intent(activity, DownUtil.class).putExtra("AL", ad)).create().startCommand(0, 1);
    }

    @Test
    public void downloadsReportsAndOpensTheInstaller() throws Exception {
        download(ad(APK, "CID7"));
        // Polls until the entry for the finished download appears in the map.
        await(() -> !DownUtil.map_downloadsuccess.isEmpty());

        // The APK is saved in the disk cache folder as the setAn name plus .apk, byte for byte as
        // served.
        File apk = new File(StorageUtils.getDiskCacheDir(activity), "Game.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/app.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // The kept model is marked as downloaded, with progress at 100.
        ADModel kept = DownUtil.map_downloadsuccess.get(APK).getAdModel();
        assertTrue(kept.isDown());
        assertEquals(100, kept.getProgress());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the notifyID stored with the kept download.
        Notification notification = shadowOf(nm).getNotification(DownUtil.map_downloadsuccess.get(APK).notifyID);
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100%", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent installer = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI under the fileprovider authority, not a file path, with
        // read permission granted.
        assertTrue(installer.getDataString(), installer.getDataString().matches("content://com\\.calroza\\.adsdk\\.fileprovider/\\w+/Game\\.apk"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // One download gives exactly two report GETs that carry rt=4 and the ad's id; expect also
        // fails if more arrive.
        stub.expect(2, "GET https://d.r.adsdk.example/", "rt=4", "id=d1");
        // Shows the complete URL went out with [clickid] replaced by CID7.
        stub.expect(1, "mon.adsdk.example/complete?cid=CID7");
        stub.expect(1, "mon.adsdk.example/install");
        // The d URL of the second monitoring entry is requested twice for one download.
        stub.expect(2, "mon.adsdk.example/d");
    }

    @Test
    public void failedDownloadKeepsAndReportsNothing() {
        // The missing file makes the download fail, and settle gives any stray requests time to
        // arrive before the checks.
        download(ad("http://dl.adsdk.example/files/missing.apk", null));
        StubServer.settle(500);
        assertTrue(DownUtil.map_downloadsuccess.isEmpty());
        assertNull(app.getNextStartedActivity());
        // No report at all goes to the host that gets the two rt=4 requests after a successful
        // download.
        assertEquals(0, stub.server.received("d.r.adsdk.example").size());
    }

    @Test
    public void installOfTheDownloadedPackageOpensAndReportsIt() throws Exception {
        // with a click id too: another package's install still leaves the ad alone
        download(ad(APK, "CID7"));
        await(() -> !DownUtil.map_downloadsuccess.isEmpty());
        // Drops the installer intent from the download, so later checks see only what the receiver
        // starts.
        app.getNextStartedActivity();
        // Both packages get launcher activities, so the receiver has an app it could open for
        // either one.
        Installed.launcher(activity, "com.example.other");
        Installed.launcher(activity, "com.example.game");

        // An unrelated package's install must leave the kept download in place and start nothing.
        packageAdded("com.example.other");
        StubServer.settle(100);
        assertFalse(DownUtil.map_downloadsuccess.isEmpty());
        assertNull(app.getNextStartedActivity());

        packageAdded("com.example.game");
        // The downloaded package's install sends the installed report, removes the map entry and
        // launches that package.
        stub.expect(1, "mon.adsdk.example/installed");
        assertTrue(DownUtil.map_downloadsuccess.isEmpty());
        assertEquals("com.example.game", app.getNextStartedActivity().getComponent().getPackageName());
    }
}
