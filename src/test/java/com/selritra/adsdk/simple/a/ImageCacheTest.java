/*
 * Exercises ImageCache against a local HTTP server. The first setUp starts the server, shared
 * through static fields; it answers every path with one 300×200 red PNG and records each request
 * path. Every setUp then empties the recorded paths and the memory cache and points RT at the
 * application and its cache directory. display() starts a URL request and passes
 * ImageCache.pendingRequests::isEmpty to Device.runUntil before returning the view. The disk cache
 * is never emptied, and each test uses its own path.
 */
package com.selritra.adsdk.simple.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.selritra.adsdk.simple.runtime.RT;
import com.sun.net.httpserver.HttpServer;

import jp.co.evvatec.Device;
import jp.co.evvatec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    /**
     * The fixed eight-byte header that every PNG file begins with, compared against the start of
     * toPngBytes' output.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final List<String> requests = new ArrayList<>();
    /**
     * Null until the first setUp, so it also marks whether the server has been started.
     */
    private static String base;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts calls to the listener's k(). JUnit makes a new instance for each test, so the count
     * starts at 0 in each one.
     */
    private int listened;

    @Before
    public void setUp() throws Exception {
        if (base == null) {
            Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.RED);
            byte[] png = ImageCache.toPngBytes(image);
            // Port 0 lets the system pick a free port, and binding to loopback keeps the server
            // local; base records the port chosen.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            });
            server.start();
            base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        }
        requests.clear();
        ImageCache.getInstance();
        ImageCache.cache.clear();
        RT.aX = context;
        RT.bh = context.getCacheDir().getPath();
    }

    private ImageView display(String url, int width, int height, boolean round, int mode) throws InterruptedException {
        ImageView view = new ImageView(context);
        ImageCache.getInstance().display(new g(context, url, width, height, R.drawable.ic_launcher, round, mode, null, () -> listened++), view);
        Device.runUntil(ImageCache.pendingRequests::isEmpty);
        return view;
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void urlImageIsDownloadedThenServedFromMemoryThenFromDisk() throws InterruptedException {
        ImageView first = new ImageView(context);
        ImageCache.getInstance().display(new g(context, base + "/a.png", 0, 0, R.drawable.ic_launcher, false, 0, null, () -> listened++), first);
        // Before any waiting, the view already shows the placeholder.
        assertEquals(R.drawable.ic_launcher, shadowOf(first.getDrawable()).getCreatedFromResId());
        Device.runUntil(ImageCache.pendingRequests::isEmpty);
        // Width and height 0 mean the image's own size, so the 300×200 image arrives unscaled.
        assertEquals(300, shown(first).getWidth());
        assertEquals(200, shown(first).getHeight());
        assertEquals(1, listened);
        // The key is the hash of the URL followed by the width and the height, here "…/a.png" +
        // "0" + "0". The disk file is named by the MD5 of the key's decimal text.
        int key = (base + "/a.png00").hashCode();
        assertTrue(new File(RT.bh, com.selritra.adsdk.simple.e.a.a(Integer.toString(key).getBytes())).exists());

        assertEquals(300, shown(display(base + "/a.png", 0, 0, false, 0)).getWidth());
        // With memory emptied, the third display can only come from disk. requests still holds a
        // single path, and three listener calls show that cache hits call it too.
        ImageCache.cache.clear();
        assertEquals(300, shown(display(base + "/a.png", 0, 0, false, 0)).getWidth());
        assertEquals(List.of("/a.png"), requests);
        assertEquals(3, listened);
    }

    @Test
    public void sizedRequestsCarryTheSizeSuffixOfTheirMode() throws InterruptedException {
        display(base + "/b.png", 100, 50, false, 0);
        display(base + "/b.png", 120, 60, false, 1);
        // Mode 0 with 100×50 adds imageView2/1 with both sizes, while mode 1 with 120×60 adds
        // imageView2/0 with the width only.
        assertEquals(Arrays.asList("/b.png?imageView2/1/w/100/h/50", "/b.png?imageView2/0/w/120"), requests);
    }

    @Test
    public void roundRequestGetsTheRoundCrop() throws InterruptedException {
        Bitmap round = shown(display(base + "/c.png", 0, 0, true, 0));
        // Rounding 300×200 gives a 200×200 result, the shorter side.
        assertEquals(200, round.getWidth());
        assertEquals(200, round.getHeight());
    }

    @Test
    public void localDrawableIsShownAndCached() {
        ImageView view = new ImageView(context);
        // A local drawable is shown at once with no waiting, and its memory-cache key is the hash
        // of "res:" plus the resource id.
        ImageCache.getInstance().display(new g(context, R.drawable.ic_launcher), view);
        assertEquals(48, shown(view).getWidth());
        assertTrue(ImageCache.cache.containsKey(("res:" + R.drawable.ic_launcher).hashCode()));
    }

    @Test
    public void emptyUrlShowsThePlaceholderAndNoViewShowsNothing() throws InterruptedException {
        // An empty URL leaves nothing pending, so display() returns right away with the
        // placeholder set.
        ImageView view = display("", 0, 0, false, 0);
        assertEquals(R.drawable.ic_launcher, shadowOf(view.getDrawable()).getCreatedFromResId());
        // With a null view the display sends no request, so requests is still empty.
        ImageCache.getInstance().display(new g(context, base + "/d.png", 0, 0, R.drawable.ic_launcher, false, 0, null, null), null);
        assertEquals(List.of(), requests);
    }

    @Test
    public void roundBitmapCropsTheCentreSquareAndPngBytesArePng() {
        // The result is the centre square of a 300×200 bitmap, and its PNG bytes must begin with
        // the header above.
        Bitmap round = ImageCache.roundBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        assertEquals(200, round.getWidth());
        assertEquals(200, round.getHeight());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(ImageCache.toPngBytes(round), 8));
    }
}
