/*
 * Test helper for Robolectric tests. It resets the app's static singletons, grants permissions,
 * drives the main looper and seeds the database. The reset methods reach private static fields
 * through reflection, so test setup should call them before DatabaseHelper, RingUtil, RecordUtil,
 * NotificationUtil or UartService is used. The add and column methods work through
 * DatabaseHelper's shared instance for the current application. Other helpers answer permission
 * prompts, wait for the home tab's LE scan and walk the map tab's record lists.
 */
package com.sl.fdq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RecordActivity;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.service.UartService;
import com.sl.fdq.utils.NotificationUtil;
import com.sl.fdq.utils.RecordUtil;
import com.sl.fdq.utils.RingUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The app's singletons that outlive a test, and the steps several test classes share. */
public final class AppState {
    /**
     * No instances; every member is static.
     */
    private AppState() {
    }

    /** DatabaseHelper keeps the Context (and database) of the first test that used it: close it, start over. */
    public static void resetDatabase() {
        // The name must match DatabaseHelper's static field, or the reflection call throws.
        DatabaseHelper db = ReflectionHelpers.getStaticField(DatabaseHelper.class, "mInstance");
        if (db != null) {
            db.close();
        }
        // Cleared after closing, so the next getInstance builds a helper on the current test
        // application.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
    }

    /** RingUtil's instance and its static sound pool. */
    public static void resetRing() {
        ReflectionHelpers.setStaticField(RingUtil.class, "mInstance", null);
        // Both static fields are nulled; otherwise the pool would still belong to the previous
        // test.
        ReflectionHelpers.setStaticField(RingUtil.class, "soundPool", null);
    }

    public static boolean ringPlayed(int raw) {
        // Reads the pool RingUtil holds and asks its Robolectric shadow whether that raw resource
        // id was played.
        return shadowOf((SoundPool) ReflectionHelpers.getStaticField(RingUtil.class, "soundPool")).wasResourcePlayed(raw);
    }

    /** RecordUtil keeps the context of the first test that used it. */
    public static void resetRecorder() {
        ReflectionHelpers.setStaticField(RecordUtil.class, "instance", null);
    }

    public static void resetNotifications() {
        ReflectionHelpers.setStaticField(NotificationUtil.class, "mNotificationManager", null);
    }

    /** UartService's static map of GATT connections. */
    public static void clearGatts() {
        // The map is cleared in place, because the static field keeps pointing to the same object.
        ReflectionHelpers.<Map<?, ?>>getStaticField(UartService.class, "hashMapBluetoothGatt").clear();
    }

    private static void grant(String... permissions) {
        // Granted on the application's shadow, so permission checks from any activity or service
        // see the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What the scan and the connection need, location included, and any more. */
    public static void grantBluetooth(String... more) {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        grantLocation();
        // more may be empty, which grants nothing extra.
        grant(more);
    }

    /** Answers the system's permission prompt (ask, started by activity) with result for each permission. */
    public static void answerPermissions(Activity activity, Intent ask, int result) {
        // The names come from the prompt intent the activity started, so the answer covers exactly
        // the permissions that were asked for.
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission gets the same result, for example PERMISSION_GRANTED for all or
        // PERMISSION_DENIED for all.
        Arrays.fill(results, result);
        // Delivered as the result of that intent, with the names and per-permission results in the
        // extras a permission prompt returns.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    public static void idle() {
        // Runs every task that is due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due; for example, a
        // 2000 ms postDelayed needs idle(2000).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the LE scan the home tab starts on its own thread; its callback. */
    public static BluetoothAdapter.LeScanCallback leScan(BluetoothAdapter adapter) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, which is about five seconds, until a scan callback
        // appears.
        for (int i = 0; i < 250 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // An extra pause lets the scanning thread finish registering before the single callback is
        // read.
        Thread.sleep(200);
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    /** A device_set row: the columns every tag has (light_alarm 0), then more column, value pairs. */
    public static void addTag(String name, String mac, String losting, String antiLost, String tones, String... more) {
        // The fixed columns go in first, and putAll then lets an extra pair replace a fixed column
        // of the same name.
        Map<String, String> row = row("name", name, "mac", mac, "losting", losting, "anti_lost", antiLost,
                "light_alarm", "0", "tones", tones);
        row.putAll(row(more));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("device_set", row);
    }

    /** A detail_record row, with the columns UartService writes. */
    public static void addRecord(String name, String mac, String type, String time, String location, String address) {
        // image_url is always default_image.jpg in rows made here.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("detail_record", row("address", address,
                "name", name, "time", time, "location", location, "image_url", "default_image.jpg", "mac", mac, "type", type));
    }

    /** A column (or expression) of the tag's device_set row, none when there is no row. */
    public static String column(String mac, String column, String none) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .select("device_set", new String[]{column}, " mac = ? ", new String[]{mac}, null, null, null, null)) {
            // Only the first row is read, and getString(0) returns the one requested column, so
            // column can also be an SQL expression.
            return c.moveToFirst() ? c.getString(0) : none;
        }
    }

    private static Map<String, String> row(String... columnsAndValues) {
        Map<String, String> row = new HashMap<>();
        // Expects an even count of arguments (column, value, column, value); an odd count ends in
        // an index error.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /** A 64 x 64 red PNG in the app's files, as a tag's photo; its path. */
    public static String redPng() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The name tag.png is fixed, so each call overwrites the previous file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tag.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * A map tab's two buttons open the lost and the location lists; the user then picks the first
     * location record and comes back to the tab.
     */
    public static void pickFromTheTabsLists(ActivityController<?> controller, View tab) {
        Activity main = controller.get();
        tab.findViewById(R.id.map_lost_history).performClick();
        // getNextStartedActivity removes the intent it returns, so the intent from the second
        // click is the next one read.
        Intent lost = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), lost.getComponent().getClassName());
        assertEquals("lost", lost.getStringExtra("type"));
        tab.findViewById(R.id.map_location_listing).performClick();
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals("listing", listing.getStringExtra("type"));

        // The main activity is paused while the list screen is on top, as it would be on a device,
        // and resumed after the pick.
        controller.pause();
        // The list screen is built with the listing intent, so it shows the location records.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, listing).setup().get();
        ListView list = records.findViewById(R.id.lv_record);
        // Clicks row 0 through the list's item-click path, so at least one listing record should
        // exist beforehand.
        list.performItemClick(list.getChildAt(0), 0, 0);
        controller.resume();
    }
}
