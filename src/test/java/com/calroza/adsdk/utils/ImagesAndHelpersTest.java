/*
 * Robolectric tests of the image loaders, BitmapUtils, AssetsUtil and Utils. Network images come
 * from the stub server. Files go into a temporary folder for each test through the file helper.
 * Each check uses worked sizes, colours or labels, so a change in the rules for scaling, caching
 * or formatting fails a test.
 */
package com.calroza.adsdk.utils;

import static com.calroza.adsdk.StubServer.await;
import static com.calroza.adsdk.StubServer.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageView;

import com.calroza.adsdk.StubServer;
import com.calroza.adsdk.imageload.ImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Images and the app and file helpers. */
@RunWith(RobolectricTestRunner.class)
public class ImagesAndHelpersTest {
    @Rule
    public StubServer stub = new StubServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the path of a name in the temporary folder. Making the File object does not create
     * the file.
     */
    private String file(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void imageLoaderShowsCachesAndKeepsTheViewOnFailure() {
        // The ?loader query makes this URL unique to this test, so its cache key and its request
        // count belong to this test alone.
        String url = "http://img.adsdk.example/files/ad2.png?loader";
        ImageView view = new ImageView(context);
        ImageLoader.getInstance().loadImage(url, view, true);
        await(() -> view.getDrawable() != null);
        assertEquals(Color.rgb(40, 80, 220), color(view));
        // The disk copy is named img_ plus the String hashCode of the full URL, in the disk cache
        // folder.
        assertTrue(new File(StorageUtils.getDiskCacheDir(context), "img_" + url.hashCode()).isFile());

        ImageView again = new ImageView(context);
        ImageLoader.getInstance().loadImage(url, again, true);
        // The second view gets the same Drawable instance from the cache, and the server has seen
        // only one request.
        assertSame(view.getDrawable(), again.getDrawable());
        assertEquals(1, stub.server.received("ad2.png?loader").size());

        // A URL that fails must not clear the image already shown in the view.
        ImageLoader.getInstance().loadImage("http://img.adsdk.example/files/missing.png", view, true);
        // Waits until the failing request has reached the server before the view is checked.
        stub.expect(1, "missing.png");
        assertEquals(Color.rgb(40, 80, 220), color(view));
    }

    @Test
    public void asyncLoaderDeliversOnTheMainThreadAndReplaysAfterScrolling() {
        AsyncImageLoader loader = new AsyncImageLoader(context);
        List<Thread> deliveries = new ArrayList<>();
        // Item is an inner class, so it has to be made through a loader instance.
        AsyncImageLoader.Item item = loader.new Item();
        item.webPath = "http://img.adsdk.example/files/logo.png";
        item.localPath = file("logo.png");
        item.viewCallback = drawable -> {
            assertEquals(32, drawable.getBitmap().getWidth());
            deliveries.add(Thread.currentThread());
        };
        // Loading while scrolling still delivers once. syncLoading then delivers the item again,
        // which is why two deliveries are awaited.
        loader.setScrolling(true);
        loader.loadDrawable(item, 0);
        await(() -> deliveries.size() == 1);
        loader.syncLoading();
        await(() -> deliveries.size() == 2);
        // Both callbacks must run on the main looper's thread, not on a worker thread.
        assertSame(Looper.getMainLooper().getThread(), deliveries.get(0));
        assertSame(Looper.getMainLooper().getThread(), deliveries.get(1));
    }

    @Test
    public void bitmapSamplingFittingOrientationAndBase64() throws Exception {
        BitmapUtils.write(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), file("big.png"));
        // 2000x1000 asked for at 400x400 comes back halved to 1000x500. Only whole sampling is
        // applied, with no scaling down to the asked size.
        Bitmap thumb = BitmapUtils.getThumBitmap(file("big.png"), 400, 400);
        assertEquals("1000x500", thumb.getWidth() + "x" + thumb.getHeight());

        // zoomImage keeps the aspect ratio: 800x600 fitted into 400x400 scales by 0.5 to 400x300.
        Bitmap fitted = BitmapUtils.zoomImage(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 400, 400);
        assertEquals("400x300", fitted.getWidth() + "x" + fitted.getHeight());

        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        BitmapUtils.writeJpg(red, file("photo.jpg"));
        int[] degrees = new int[3];
        // The EXIF orientation values 6, 3 and 8 must read back as 90, 180 and 270 degrees.
        String[] orientations = {"6", "3", "8"};
        for (int i = 0; i < 3; i++) {
            // The EXIF data is reopened each round, so each value is written to the file and read
            // back from it.
            ExifInterface exif = new ExifInterface(file("photo.jpg"));
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientations[i]);
            exif.saveAttributes();
            degrees[i] = BitmapUtils.readPictureDegree(file("photo.jpg"));
        }
        assertEquals("90 180 270", degrees[0] + " " + degrees[1] + " " + degrees[2]);

        // the type is told by the header, wherever else the letters of another type stand
        BitmapUtils.write(red, file("red.png"));
        Files.write(new File(file("red.png")).toPath(), "gif".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // checkImageType returns the enum's ordinal, not the enum itself.
        assertEquals(BitmapUtils.ImageType.PNG.ordinal(), BitmapUtils.checkImageType(file("red.png")));
        assertEquals(BitmapUtils.ImageType.JPG.ordinal(), BitmapUtils.checkImageType(file("photo.jpg")));

        Bitmap back = BitmapUtils.base64ToBitmap(BitmapUtils.imgToBase64(red));
        assertEquals("20x10", back.getWidth() + "x" + back.getHeight());
        // The colour is checked with a margin, so a small loss from encoding in the round trip
        // still passes.
        assertTrue(Color.red(back.getPixel(5, 5)) > 240 && Color.green(back.getPixel(5, 5)) < 15);
    }

    @Test
    public void assetsAreReadAndCopied() {
        AssetsUtil assets = AssetsUtil.getInstance(context);
        // The asset is 48 pixels wide both as a Bitmap and inside the Drawable. A missing asset
        // gives null rather than an exception.
        assertEquals(48, assets.getBitmap("btn_back.png").getWidth());
        assertEquals(48, ((BitmapDrawable) assets.getDrawable("btn_back.png")).getBitmap().getWidth());
        assertNull(assets.getBitmap("missing.png"));
        assets.copyFilesFassets(context, "btn_back.png", folder.getRoot().getPath());
        // The copy matches the size of the asset file in src/main/assets.
        assertEquals(new File("src/main/assets/btn_back.png").length(), new File(file("btn_back.png")).length());
    }

    @Test
    public void appLabelsAndFileSizes() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        Shadows.shadowOf(context.getPackageManager()).installPackage(installed);
        // The saved APK is looked up in Utils.SAVEPATH as the app name plus .apk.
        new File(Utils.SAVEPATH).mkdirs();
        new File(Utils.SAVEPATH, "Saved.apk").createNewFile();
        // An installed package gives OPENAPP whatever the name. A Saved.apk file gives INSTALLAPP.
        // Otherwise the result is DOWNLOADAPP followed by the last two arguments, here A5.
        assertEquals(Utils.OPENAPP, Utils.getInstalledApp(context, "com.example.installed", "Other", "", ""));
        assertEquals(Utils.INSTALLAPP, Utils.getInstalledApp(context, "com.example.saved", "Saved", "", ""));
        assertEquals(Utils.DOWNLOADAPP + "A5", Utils.getInstalledApp(context, "com.example.new", "New", "A", "5"));

        // Sizes under 1024 are shown in bytes, then KB, MB and GB with two decimals. Zero prints
        // as a plain 0B, and 2048 gives 2.00KB.
        assertEquals("0B 500.00B 2.00KB 3.00MB 5.00GB", Utils.FormetFileSize(0) + " " + Utils.FormetFileSize(500) + " "
                + Utils.FormetFileSize(2048) + " " + Utils.FormetFileSize(3L << 20) + " " + Utils.FormetFileSize(5L << 30));

        File missing = new File(file("missing.bin"));
        // A missing file counts as size 0, and the call creates it as an empty file.
        assertEquals(0, Utils.getFileSize(missing));
        assertTrue(missing.isFile());
    }
}
