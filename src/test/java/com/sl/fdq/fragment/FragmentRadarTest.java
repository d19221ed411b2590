/*
 * Drives the radar tab of MainActivity over three stored tags. It checks which slots are filled
 * and how distances are shown, that the photo is drawn round, the sweep's duration and its restart
 * on an "animation" broadcast, the timed refresh, and the click through to ConnectActivity. setUp
 * seeds the database rows and connect flags through addTag. The test writes the "frequency" and
 * "unit" preference keys in the same file the app reads, before and while the tab is shown.
 */
package com.sl.fdq.fragment;

import static com.sl.fdq.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sl.fdq.AppState;
import com.sl.fdq.activity.ConnectActivity;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentRadarTest {
    private Application app;
    private SharedPreferences share;
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.resetDatabase();
        // Bluetooth LE is declared present on the device so the app under test finds the feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        share = app.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        // Only Keys gets the red photo, so slot 1 is the one whose drawing is checked.
        photo = AppState.redPng();
        addTag("Keys", "AA:00:00:00:00:01", 0, 35, photo);
        // Bag has state 1, so it counts as not connected and must not take a slot.
        addTag("Bag", "AA:00:00:00:00:02", 1, 3, null);
        addTag("Wallet", "AA:00:00:00:00:03", 0, 7, null);
    }

    @Test
    public void connectedTagsFillTheSlots() {
        // The frequency must be stored before MainActivity starts, since the sweep built at start
        // is expected to last 2000 ms.
        share.edit().putString("frequency", "2").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.radar).performClick();
        idle();
        View radar = activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentRadar.class.getName()).getView();

        // Only the two tags with state 0, in the home list's order; the distance is capped at 20.
        assertSlot(radar, R.id.radar_lay_1, R.id.radar_name_1, "Keys", R.id.radar_distance_1, "64ft");
        // Keys' stored 35 is capped to 20 and shown as 64ft, while Wallet's 7 shows as 22ft. In
        // metres further down, the same values read 20m and 7m.
        assertSlot(radar, R.id.radar_lay_2, R.id.radar_name_2, "Wallet", R.id.radar_distance_2, "22ft");
        int[] hidden = {R.id.radar_lay_3, R.id.radar_lay_4, R.id.radar_lay_5, R.id.radar_lay_6,
                R.id.radar_lay_7, R.id.radar_lay_8};
        for (int id : hidden) {
            assertEquals(View.INVISIBLE, radar.findViewById(id).getVisibility());
        }

        // The photo is drawn round: red in the middle, transparent in the corner.
        View img = radar.findViewById(R.id.radar_img_1);
        Bitmap drawn = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        img.draw(new Canvas(drawn));
        // The centre pixel is red and pixel (1,1) is transparent, which is what a circular clip of
        // a square red image gives.
        assertEquals(Color.RED, drawn.getPixel(img.getWidth() / 2, img.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(1, 1));

        // The sweep turns once per frequency and restarts with the new one on "animation".
        View sweep = radar.findViewById(R.id.imageView3);
        assertEquals(2000, sweep.getAnimation().getDuration());
        // The unit is changed in the same commit as the frequency, so the next timed refresh shows
        // the new unit.
        share.edit().putString("frequency", "3").putString("unit", "m").commit();
        app.sendBroadcast(new Intent("animation"));
        idle();
        assertEquals(3000, sweep.getAnimation().getDuration());

        // The slots refresh every frequency seconds while shown (here the unit change).
        idle(3000);
        assertEquals("20m", text(radar, R.id.radar_distance_1));
        assertEquals("7m", text(radar, R.id.radar_distance_2));

        // Slot 2 holds Wallet, so its click must pass Wallet's mac and name to ConnectActivity.
        radar.findViewById(R.id.radar_lay_2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:03", next.getStringExtra("mac"));
        assertEquals("Wallet", next.getStringExtra("title"));
    }

    private static void assertSlot(View radar, int lay, int name, String tagName, int distance, String shown) {
        assertEquals(View.VISIBLE, radar.findViewById(lay).getVisibility());
        assertEquals(tagName, text(radar, name));
        assertEquals(shown, text(radar, distance));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A row of device_set; a connected tag (state 0) also gets the flags UartService sets on connecting. */
    static void addTag(String name, String mac, int state, int distance, String image) {
        // The connect_state flag is keyed by mac plus "connect_state" in the same preference file
        // the app reads. It is true only for state 0.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE).edit()
                .putBoolean(mac + "connect_state", state == 0).commit();
        // The trailing arguments pair a column name with its value. The connected column is "0"
        // for a tag in state 0 and "1" for any other state.
        AppState.addTag(name, mac, "0", "0", "0", "state", String.valueOf(state), "connected", state == 0 ? "0" : "1",
                "alarm_distance", String.valueOf(distance), "image_url", image);
    }
}
