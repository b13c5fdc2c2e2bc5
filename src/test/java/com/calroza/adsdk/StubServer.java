package com.calroza.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calroza.adsdk.stub.AdServerStub;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the ad server stand-in as the JVM's HTTP and HTTPS proxy for one test; extra ad spaces go first. */
public class StubServer extends ExternalResource {
    public AdServerStub server;
    private File extra;

    @Override
    protected void before() throws Exception {
        extra = Files.createTempDirectory("ads").toFile();
        new File(extra, "ads").mkdirs();
        server = new AdServerStub(extra, new File("stubs/data")).useAsProxy();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Serves this answer for a POST of the given ad space. */
    public void answer(String space, String body) throws Exception {
        Files.write(new File(extra, "ads/" + space + ".json").toPath(), body.getBytes("UTF-8"));
    }

    /** Waits until the stand-in has received this many requests that contain all the parts, and no more. */
    public void expect(int count, String... parts) {
        await(() -> server.received(parts).size() >= count);
        settle(100);
        assertEquals(String.join(" ", parts), count, server.received(parts).size());
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            settle(10);
        }
    }

    /** Runs the main looper for a while, for answers still on their way. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A touch at (x, y) in the view, which stands 100 px right of and below the screen's corner. */
    public static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x + 100, y + 100, 0);
        event.offsetLocation(-100, -100);
        view.dispatchTouchEvent(event);
    }

    /** The colour of the image an ImageView shows, at its top left pixel. */
    public static int color(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }
}
