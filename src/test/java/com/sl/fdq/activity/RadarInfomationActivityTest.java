/*
 * Checks the radar screen, which draws the loaded tags at heights derived from their stored RSSI,
 * and checks that its loop thread ends when the screen closes. setUp clears the database, the
 * cached tag list and Coordinates.devicePositions. It then adds three tags and stores an RSSI for
 * two of them. The drawing test renders the view into a Recorder canvas that keeps where each text
 * was drawn. It compares those positions and sample pixels with values computed from the formula.
 */
package com.sl.fdq.activity;

import static com.sl.fdq.AppState.idle;
import static com.sl.fdq.AppState.redPng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.sl.fdq.AppState;
import com.sl.fdq.UILApplication;
import com.sl.fdq.widget.Coordinates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarInfomationActivityTest {
    private static final String KEYS = "AA:00:00:00:00:01";
    private static final String WALLET = "AA:00:00:00:00:03";
    private Context app;
    private SharedPreferences share;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.resetDatabase();
        UILApplication.getInstance().setInfos(null);
        Coordinates.devicePositions.clear();
        share = app.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        // Keys gets a red image from redPng so that its photo can be recognised by pixel colour;
        // Wallet has none and is later matched against icon_3.
        addTag("Keys", KEYS, 0, redPng());
        // Bag has state 1 and is left out of the loaded tags, as the size-2 check shows.
        addTag("Bag", "AA:00:00:00:00:02", 1, null);
        addTag("Wallet", WALLET, 0, null);
        // The smoothed RSSI UartService stores per tag (putInt).
        share.edit().putInt(KEYS, -60).putInt(WALLET, -76).commit();
    }

    @Test
    public void drawsConnectedTagsByTheirRssi() throws Exception {
        RadarInfomationActivity activity = Robolectric.buildActivity(RadarInfomationActivity.class,
                new Intent(app, RadarInfomationActivity.class)).setup().get();
        View radar = activity.findViewById(R.id.myView1);
        // The tags load on a worker thread, which then posts the redraw.
        for (int i = 0; i < 100 && UILApplication.getInstance().getInfos() == null; i++) {
            Thread.sleep(20);
        }
        // idle() then runs the posted redraw on the main looper.
        idle();
        assertEquals(2, UILApplication.getInstance().getInfos().size());

        Recorder drawn = draw(radar);
        assertTrue(drawn.texts.keySet().containsAll(Arrays.asList("0m", "5m", "10m", "15m", "20m", "30m")));
        int h = radar.getHeight();
        // y = height + 20 - d * (height / 35) with d = 10^((|rssi| - 47) / 29), anchored 10 px lower;
        // the name sits 120 px above the anchor and the round photo 63 px above it.
        PointF keys = drawn.texts.get("Keys");
        PointF wallet = drawn.texts.get("Wallet");
        // Wallet at -76 gives d = 10^((76 - 47) / 29) = 10, so its name sits at h + 20 - 10 * (h /
        // 35) + 10 - 120, where h / 35 is integer division.
        assertEquals(h + 20 - 10 * (h / 35) + 10 - 120, wallet.y, 0);
        // Keys at -60 gives d = 10^(13 / 29), about 2.8. The float result is truncated to int
        // before the +10 and -120 offsets are added.
        int keysY = (int) (h + 20 - Math.pow(10, (float) (60 - 47) / 29) * (h / 35)) + 10 - 120;
        assertEquals(keysY, keys.y, 0);
        // The photo is sampled 50 px right of the name's x and 63 px above the anchor, that is at
        // keys.y + 120 - 63. Red there shows the Keys image was drawn.
        assertEquals(Color.RED, drawn.bitmap.getPixel((int) keys.x + 50, (int) keys.y + 120 - 63));
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_3);
        assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2),
                drawn.bitmap.getPixel((int) wallet.x + 50, (int) wallet.y + 120 - 63));

        // UartService stores a weaker RSSI and posts to the handler: the view redraws, the tag further up.
        shadowOf(radar).clearWasInvalidated();
        share.edit().putInt(KEYS, -80).commit();
        RadarInfomationActivity.mHandler.sendEmptyMessage(0);
        idle();
        assertTrue(shadowOf(radar).wasInvalidated());
        // A weaker RSSI gives a larger d, and y falls as d grows, so the name moves up.
        assertTrue(draw(radar).texts.get("Keys").y < keys.y);
    }

    @Test
    public void closingTheScreenEndsItsLoopThread() throws Exception {
        // Counts radar threads already alive, for example ones left by the other test, so that
        // only the increase is judged.
        int before = radarThreads();
        ActivityController<RadarInfomationActivity> screen = Robolectric.buildActivity(
                RadarInfomationActivity.class, new Intent(app, RadarInfomationActivity.class)).setup();
        // Gives the loop thread time to start before counting.
        Thread.sleep(200);
        assertTrue(radarThreads() > before);
        screen.pause().stop().destroy();
        // Polls every 100 ms for up to three seconds until the count is back to its starting
        // value.
        for (int i = 0; i < 30 && radarThreads() > before; i++) {
            Thread.sleep(100); // the thread looks at its flag once a second
        }
        assertEquals(before, radarThreads());
    }

    /** Live threads running code of the radar screen. */
    private static int radarThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread counts once if any of its frames runs in a nested or anonymous class of
                // RadarInfomationActivity, recognised by the $ after the class name.
                if (frame.getClassName().startsWith(RadarInfomationActivity.class.getName() + "$")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** Draws the view into a bitmap, keeping where each text went. */
    private static Recorder draw(View view) {
        // The bitmap takes the laid-out view's size; a zero width or height would make
        // createBitmap throw.
        Recorder canvas = new Recorder(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    private static class Recorder extends Canvas {
        final Bitmap bitmap;
        final Map<String, PointF> texts = new LinkedHashMap<>();

        Recorder(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // A later draw of the same text overwrites the earlier position, so each text keeps
            // the spot where it was last drawn.
            texts.put(text, new PointF(x, y));
            super.drawText(text, x, y, paint);
        }
    }

    private static void addTag(String name, String mac, int state, String image) {
        // The state and the image_url go in as column name and value pairs after the fixed
        // arguments; image may be null for a tag without a photo.
        AppState.addTag(name, mac, "0", "0", "0", "state", String.valueOf(state), "image_url", image);
    }
}
