/*
 * Checks what a click does for each ad action by loading ads into a banner and clicking its pages
 * by index. click performs the click, drains the main looper so any work the click posted runs,
 * and returns the next activity the application was asked to start. That intent is compared with
 * the one expected for each action. Started services and the requests the stub recorded show the
 * downloads, monitor hits and click reports.
 */
package com.calroza.adsdk.view.banner;

import static com.calroza.adsdk.StubServer.await;
import static com.calroza.adsdk.StubServer.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.calroza.adsdk.Installed;
import com.calroza.adsdk.RecordingListener;
import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.utils.DownUtil;
import com.calroza.adsdk.view.AdActivity;
import com.calroza.adsdk.view.AdManager;
import com.calroza.adsdk.view.banner.adapter.ViewPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** The click actions of every ad format, here through the banner's pages ("click" serves one ad of each action). */
@RunWith(RobolectricTestRunner.class)
public class ClickActionTest {
    @Rule
    public StubServer stub = new StubServer();
    private Activity activity;
    private ShadowApplication app;
    /**
     * Pages of the loaded banner; each test fills this before it calls click.
     */
    private List<View> pages;

    /**
     * Returns null if the click started no activity, since getNextStartedActivity then has nothing
     * queued.
     */
    private Intent click(int index) {
        pages.get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return app.getNextStartedActivity();
    }

    @Test
    public void failedClickIdFetchStartsNoDownload() throws Exception {
        // The single ad's cu points to a click-id fetch that fails, so no download service may
        // start.
        stub.answer("click_gdt", "{\"il\":60,\"al\":[{\"id\":\"g1\",\"a\":5,\"union\":\"gdt\","
                + "\"pi\":\"http://img.adsdk.example/files/none.png\",\"cu\":\"http://dl.adsdk.example/files/none.json\"}]}");
        AdManager.setAppKey("key-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((AdBanner) new AdBannerManager(activity, "click_gdt").getBannerView()).getViewPager().getAdapter();
        await(() -> adapter.getCount() == 1);
        pages = adapter.getList();
        click(0);
        // The fetch is made exactly once, yet no service follows.
        stub.expect(1, "GET http://dl.adsdk.example/files/none.json");
        assertNull(app.getNextStartedService());
    }

    @Test
    public void everyActionType() {
        AdManager.setAppKey("key-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        AdBannerManager manager = new AdBannerManager(activity, "click");
        RecordingListener listener = new RecordingListener();
        manager.setOnAdListener(listener);
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((AdBanner) manager.getBannerView()).getViewPager().getAdapter();
        // The click space serves nine ads, one page each, and the steps below address them by
        // index.
        await(() -> adapter.getCount() == 9);
        pages = adapter.getList();

        // 1 with wb 1 and s 1, no touch: the in-app browser, macros as -999
        Intent intent = click(0);
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.adsdk.example/c1?x=-999.0&xi=-999&y=-999.0&yi=-999&ux=-999.0&uxi=-999&uy=-999.0&uyi=-999",
                intent.getStringExtra("URL"));
        // Page 0 is clicked twice, yet the monitor and the click report each appear once, while
        // the listener hears both clicks.
        click(0);
        stub.expect(1, "mon.adsdk.example/c?ad=c1&x=-999.0&xi=-999&y=-999.0&yi=-999&ux=-999.0");
        stub.expect(1, "GET https://c.r.adsdk.example/", "rt=3", "id=c1");
        assertEquals("[onClick:1, onClick:1]", listener.calls.subList(listener.calls.size() - 2, listener.calls.size()).toString());

        // 1 without a scheme, 2 call (s 1, a monitor without a click URL), 3 SMS, 4 e-mail, 6 map
        intent = click(1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.adsdk.example/c2", intent.getDataString());
        intent = click(2);
        assertEquals(Intent.ACTION_CALL + " tel:10086", intent.getAction() + " " + intent.getDataString());
        intent = click(3);
        assertEquals(Intent.ACTION_SENDTO + " smsto:10086 hello", intent.getAction() + " " + intent.getDataString() + " " + intent.getStringExtra("sms_body"));
        intent = click(4);
        assertEquals(Intent.ACTION_SENDTO + " mailto:ads@adsdk.example hello", intent.getAction() + " " + intent.getDataString() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
        // Index 7 is the map ad; indexes 5 and 6 are checked below because they start services
        // rather than activities.
        intent = click(7);
        assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=shop", intent.getAction() + " " + intent.getDataString());

        // 5, union gdt: the click id first, then the download of its link
        click(5);
        // Waits for the start report carrying the click id CLICK42 from the fetch, and only then
        // reads the started service.
        await(() -> stub.server.received("mon.adsdk.example/start?ad=c6&cid=CLICK42").size() == 1);
        Intent service = app.getNextStartedService();
        assertEquals(DownUtil.class.getName(), service.getComponent().getClassName());
        ADModel gdt = service.getParcelableExtra("AL");
        // The parcelled model carries both the download link and the fetched click id.
        assertEquals("http://dl.adsdk.example/files/app.apk CLICK42", gdt.getCu() + " " + gdt.getGdtclickid());

        // 5: download, or open the app once it is installed
        click(6);
        assertEquals("com.example.app", ((ADModel) app.getNextStartedService().getParcelableExtra("AL")).getPn());
        await(() -> stub.server.received("mon.adsdk.example/start?ad=c7").size() == 1);
        // Once the package has a launcher activity, the same page opens the app, and no download
        // service starts.
        Installed.launcher(activity, "com.example.app");
        intent = click(6);
        assertEquals("com.example.app", intent.getComponent().getPackageName());
        assertEquals(null, app.getNextStartedService());

        // 9: no app takes the deep link, so the URL; then an app takes it, after a touch
        intent = click(8);
        assertEquals(Intent.ACTION_VIEW + " http://www.adsdk.example/c9", intent.getAction() + " " + intent.getDataString());
        IntentFilter deepLink = new IntentFilter(Intent.ACTION_VIEW);
        deepLink.addCategory(Intent.CATEGORY_DEFAULT);
        deepLink.addDataScheme("calroza");
        Installed.activity(activity, "com.example.deep", deepLink);
        // Down at (10, 20) and up at (30, 40) fill the click macros, in place of the -999 that the
        // untouched click on page 0 gave.
        touch(pages.get(8), MotionEvent.ACTION_DOWN, 10, 20);
        touch(pages.get(8), MotionEvent.ACTION_UP, 30, 40);
        intent = click(8);
        assertEquals("calroza://open/c9", intent.getDataString());
        stub.expect(1, "mon.adsdk.example/cd?ad=c9&x=10.0&xi=10&y=20.0&yi=20&ux=30.0&uxi=30&uy=40.0&uyi=40");
        stub.expect(1, "id=c9");
    }
}
