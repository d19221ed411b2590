/*
 * Drives UartService end to end against Robolectric's Bluetooth shadows. startApp starts
 * MainActivity, feeds its LE scan the tags and builds the service from the intent MainActivity
 * starts. connectTag taps the row's connect button and has the tag accept and offer its GATT
 * services. Tests then send key notifications, RSSI values, disconnections and scan results,
 * advance the main looper with AppState.idle, and check alerts, notifications, ringing, the
 * device_set and detail_record tables and shared preferences. setUp resets the static and stored
 * state that would otherwise carry over between tests.
 */
package com.sl.fdq.service;

import static com.sl.fdq.AppState.idle;
import static com.sl.fdq.AppState.ringPlayed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.fdq.AppState;
import com.sl.fdq.activity.AlertDialogActivity;
import com.sl.fdq.activity.CameraSetActivity;
import com.sl.fdq.activity.ClearNotificationActivity;
import com.sl.fdq.activity.ConnectActivity;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.StopSearchDialogActivity;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.GPSLocationUtil;
import com.sl.fdq.utils.MMKVUtils;
import com.sl.fdq.utils.RecordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** A tag played by Robolectric's Bluetooth shadows, driven through UartService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UartServiceTest.PhoneGeocoder.class)
public class UartServiceTest {
    /**
     * MAC is the tag that column, update, rowText and the single-tag helpers always use. MAC2
     * appears only in the two-tag test.
     */
    private static final String MAC = "11:22:33:44:55:66";
    private static final String MAC2 = "11:22:33:44:55:77";
    /**
     * The client characteristic configuration descriptor. Its value shows whether notifications
     * were enabled on a characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice tag;
    private ActivityController<MainActivity> main;
    private UartService service;
    private BluetoothGatt gatt;
    private SharedPreferences share;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.resetDatabase();
        AppState.resetRing();
        // mac_map and maprunable are static in UartService, so entries from an earlier test would
        // otherwise still be there.
        ReflectionHelpers.setStaticField(UartService.class, "mac_map", new HashMap<String, String>());
        ReflectionHelpers.setStaticField(UartService.class, "maprunable", null);
        AppState.clearGatts();
        AppState.resetRecorder();
        AppState.resetNotifications();
        // maclist is static on AlertDialogActivity, so it is cleared like the service's statics.
        AlertDialogActivity.maclist = null;
        // The location stays empty until placePhone sets one. Recording tests that skip placePhone
        // therefore see the failure path.
        GPSLocationUtil.location = null;
        PhoneGeocoder.addresses = Collections.emptyList();
        // RECORD_AUDIO is granted here so the voice-recording double press can run without a
        // permission prompt.
        AppState.grantBluetooth(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The GPS provider is enabled so the location code finds a working provider.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        tag = adapter.getRemoteDevice(MAC);
        // The name "Key" is part of every alert text checked below.
        shadowOf(tag).setName("Key");
        // Mode 0 is MODE_PRIVATE. This is the file where the tests read the per-mac RSSI, the
        // HasShowLost and reconnect.time flags and ALLRINGID.
        share = app.getSharedPreferences("flyjiang_microcontroller", 0);
    }

    /** A lost link leaves the service's reconnect thread running; let its pass end first. */
    @After
    public void tearDown() throws Exception {
        // asynConnect is non-null only once a reconnect thread was created. The 1200 ms sleep is
        // real time, not looper time, because that thread does not run on the looper.
        if (service != null && ReflectionHelpers.getField(service, "asynConnect") != null) {
            Thread.sleep(1200);
        }
    }

    @Test
    public void connectFromTheListThenDisconnectFromTheTagScreen() throws Exception {
        startApp();
        connectTag();

        // Every characteristic except RX_CHAR must have notifications enabled on its CCCD. RX_CHAR
        // was offered with no descriptor, so null is expected for it.
        for (BluetoothGattService s : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                byte[] cccd = c.getDescriptor(CCCD) == null ? null : c.getDescriptor(CCCD).getValue();
                boolean notifies = !c.getUuid().equals(UartService.RX_CHAR_UUID);
                assertArrayEquals(c.getUuid().toString(),
                        notifies ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : null, cccd);
            }
        }
        assertEquals("0", column("state"));
        assertEquals(app.getString(R.string.state_connected), rowText(R.id.tvstate));
        // The battery characteristic was offered with the value 0x64, which the row shows as 100%.
        assertEquals("100%", rowText(R.id.tvelectricity));

        ListView list = main.get().findViewById(R.id.lvdevice);
        // Clicking the row itself, rather than its connect button, opens ConnectActivity for the
        // tag.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = nextStarted(ConnectActivity.class);
        ActivityController<ConnectActivity> screen = Robolectric.buildActivity(ConnectActivity.class, open).setup();
        screen.get().findViewById(R.id.connect_or_dis_btn).performClick();
        idle(100);
        // The disconnect button must both close the gatt and set device_set state to "1".
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("1", column("state"));
        screen.pause().stop().destroy();
        idle(100);
        assertEquals(app.getString(R.string.state_Unconnected), rowText(R.id.tvstate));
    }

    @Test
    public void leavingTheSafeDistanceRaisesTheAlert() throws Exception {
        startApp();
        connectTag();
        // The row's alarm_str column is set to "0" before any RSSI is read.
        update("alarm_str", "0");

        // At -69, 16.5 s of polling raise no alert and store alarm_distance "1".
        shadowOf(gatt).setRssi(-69);
        idle(16_500);
        assertNull(nextStarted(AlertDialogActivity.class));
        assertEquals("1", column("alarm_distance"));

        // At -94 the alert starts within 16 s, and the last bytes written to the tag are the
        // single byte 0x02.
        shadowOf(gatt).setRssi(-94);
        idle(16_000);
        Intent alert = nextStarted(AlertDialogActivity.class);
        assertNotNull(alert);
        assertArrayEquals(new byte[]{0x02}, shadowOf(gatt).getLatestWrittenBytes());
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, alert).setup().get();
        assertEquals(app.getString(R.string.txt_Your) + "Key" + app.getString(R.string.txt_Left_the_safe_distance),
                ((TextView) dialog.findViewById(R.id.msg_tv)).getText().toString());
        CheckBox ignore = dialog.findViewById(R.id.cb_ignore);
        assertEquals(View.VISIBLE, ignore.getVisibility());
        assertTrue(ringPlayed(R.raw.alarm));

        // Ticking ignore and confirming sets losting to "1" and shows the open_again toast. After
        // that the same weak signal raises no alert for 16 s.
        ignore.setChecked(true);
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("1", column("losting"));
        assertEquals(app.getString(R.string.open_again), ShadowToast.getTextOfLatestToast());
        idle(16_000);
        assertNull(nextStarted(AlertDialogActivity.class));
    }

    @Test
    public void singlePressRecordsWhereTheTagIsWithBaidu() throws Exception {
        placePhone();
        startApp();
        connectTag();

        // A lone press is recorded only between 900 ms and 1200 ms after it. In doublePress the
        // second press comes 300 ms after the first, and no record is written.
        press();
        idle(900);
        assertEquals(0, records());
        idle(300);
        assertEquals(1, records());
        Cursor c = recordRows();
        c.moveToFirst();
        assertEquals("Key", c.getString(c.getColumnIndex("name")));
        assertEquals(MAC, c.getString(c.getColumnIndex("mac")));
        // A key-press record has type "1". The lost-link record checked further down has type "0".
        assertEquals("1", c.getString(c.getColumnIndex("type")));
        // The location is placePhone's latitude and longitude joined by a space.
        assertEquals("31.23 121.47", c.getString(c.getColumnIndex("location")));
        assertEquals("1 Bund Road, Shanghai", c.getString(c.getColumnIndex("address")));
        assertTrue(c.getString(c.getColumnIndex("time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        c.close();
        assertEquals(app.getString(R.string.location_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singlePressRecordsWhereTheTagIsWithGoogle() throws Exception {
        // Map type 2 selects Google. This path produces its toast and record off the main looper,
        // so waitFor polls for them.
        MMKVUtils.getInstance().setMapType(2);
        startApp();
        connectTag();
        // With no location set, the press ends in the local_fail toast and writes no record.
        press();
        idle(1100);
        waitFor(() -> app.getString(R.string.local_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, records());

        placePhone();
        press();
        idle(1100);
        waitFor(() -> records() == 1);
        Cursor c = recordRows();
        c.moveToFirst();
        assertEquals("31.23 121.47", c.getString(c.getColumnIndex("location")));
        assertEquals("1 Bund Road, Shanghai", c.getString(c.getColumnIndex("address")));
        c.close();
        waitFor(() -> app.getString(R.string.location_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSinglePressUnderTheCameraSettingsRecordsWhereTheTagIs() throws Exception {
        placePhone();
        startApp();
        connectTag();
        // A press still has to be recorded while CameraSetActivity has been started on top.
        Robolectric.buildActivity(CameraSetActivity.class).setup();
        press();
        idle(1200);
        assertEquals(1, records());
    }

    @Test
    public void twoTagsSetUpTogetherAreBothNotifiedAndOneIsStillPolledAfterTheOtherDrops() throws Exception {
        BluetoothDevice bag = adapter.getRemoteDevice(MAC2);
        shadowOf(bag).setName("Bag");
        // Both tags are found by the same scan, so each gets its own row: MAC at position 0 and
        // MAC2 at position 1.
        startApp(bag);
        tapConnect(0, MAC);
        tapConnect(1, MAC2);
        gatt = shadowOf(tag).getBluetoothGatts().get(0);
        BluetoothGatt bagGatt = shadowOf(bag).getBluetoothGatts().get(0);
        // Services are offered only after both connectGatt calls, so both tags are set up
        // together. Each must still get key notifications enabled.
        offerServices(gatt, MAC);
        offerServices(bagGatt, MAC2);
        idle(300);
        for (BluetoothGatt g : new BluetoothGatt[]{gatt, bagGatt}) {
            BluetoothGattCharacteristic key = g.getService(UartService.RX_KEY_UUID).getCharacteristic(UartService.RX_KEY_PRESS_UUID);
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, key.getDescriptor(CCCD).getValue());
        }

        idle(700); // one RSSI read: the round-robin now points at the second tag
        // After the second tag drops, the first must still be polled. Its stored RSSI under MAC
        // has to change once -90 is set and 3 s pass.
        shadowOf(bagGatt).notifyDisconnection(MAC2);
        int rssi = share.getInt(MAC, 0);
        shadowOf(gatt).setRssi(-90);
        idle(3000);
        assertTrue(share.getInt(MAC, 0) != rssi);
    }

    @Test
    public void doublePressRingsThePhoneAndTheNextOneStopsIt() throws Exception {
        startApp();
        connectTag();

        // A double press opens the "alarm" alert and rings, and writes no location record.
        doublePress();
        Intent ring = nextStarted(AlertDialogActivity.class);
        assertEquals("alarm", ring.getStringExtra("from"));
        ActivityController<AlertDialogActivity> alert = Robolectric.buildActivity(AlertDialogActivity.class, ring).setup();
        assertEquals(app.getString(R.string.txt_Click) + "Key" + app.getString(R.string.txt_Bluetooth_control),
                ((TextView) alert.get().findViewById(R.id.msg_tv)).getText().toString());
        assertTrue(ringPlayed(R.raw.alarm));
        assertEquals(0, records());

        // A second double press while the phone rings finishes the alert and opens
        // StopSearchDialogActivity.
        doublePress();
        assertTrue(alert.get().isFinishing());
        Intent stop = nextStarted(StopSearchDialogActivity.class);
        StopSearchDialogActivity stopped = Robolectric.buildActivity(StopSearchDialogActivity.class, stop).setup().get();
        assertEquals(app.getString(R.string.txt_Click) + "Key" + app.getString(R.string.notify_stop_search),
                ((TextView) stopped.findViewById(R.id.stop_search_msg)).getText().toString());
        stopped.findViewById(R.id.stop_search_ok).performClick();
        assertTrue(stopped.isFinishing());
        alert.pause().stop().destroy();

        // With anti_lost "1", and then with losting "1", a double press starts no alarm alert.
        // nextStarted would also find one queued by the first of the two presses.
        update("anti_lost", "1");
        doublePress();
        update("anti_lost", "0");
        update("losting", "1");
        doublePress();
        assertNull(nextStarted(AlertDialogActivity.class));
    }

    @Test
    public void doublePressRecordsVoiceWhenThatIsTheAction() throws Exception {
        startApp();
        connectTag();
        // Storing radar_setting_record under "double" makes double presses start and stop voice
        // recording instead of ringing.
        share.edit().putInt("double", R.string.radar_setting_record).commit();

        doublePress();
        assertEquals(app.getString(R.string.record_start), ShadowToast.getTextOfLatestToast());
        doublePress();
        assertEquals(app.getString(R.string.record_stop), ShadowToast.getTextOfLatestToast());
        // Exactly one recording file must exist after one start and one stop.
        assertEquals(1, RecordUtil.getInstance(app).getFileDir().size());
        assertNull(nextStarted(AlertDialogActivity.class));
    }

    @Test
    public void tagSwitchedOffAndPhoneBluetoothOffRaiseAlerts() throws Exception {
        startApp();
        connectTag();

        // A 0x5A value on the key characteristic raises the "shutdown" alert and sets the row to
        // state "1".
        notify(new byte[]{0x5A});
        idle(0);
        Intent off = nextStarted(AlertDialogActivity.class);
        assertEquals("shutdown", off.getStringExtra("from"));
        assertEquals(app.getString(R.string.txt_Equipment) + "Key" + app.getString(R.string.already_close),
                off.getStringExtra("msg"));
        assertEquals("1", column("state"));
        assertEquals(app.getString(R.string.state_Unconnected), rowText(R.id.tvstate));

        // Turning the adapter off and broadcasting STATE_OFF raises the "btshutdown" alert, whose
        // text carries no tag name.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        Intent btOff = nextStarted(AlertDialogActivity.class);
        assertEquals("btshutdown", btOff.getStringExtra("from"));
        assertEquals(app.getString(R.string.txt_Equipment) + app.getString(R.string.Bluetooth_is_turned_off),
                btOff.getStringExtra("msg"));
        // Each alert wakes the screen for a while only.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screen.isHeld());
        // 11 s of looper time is enough for the wake lock to be released.
        idle(11_000);
        assertFalse(screen.isHeld());
    }

    @Test
    public void lostLinkAlertsAfterTheReconnectDelays() throws Exception {
        placePhone();
        startApp();
        connectTag();

        // The lost alert must not appear 9 s after the drop but must appear by 10.1 s. A type "0"
        // record with the phone's address follows within 100 ms.
        loseLink();
        idle(9_000);
        assertNull(nextStarted(AlertDialogActivity.class));
        idle(1_100);
        Intent lost = nextStarted(AlertDialogActivity.class);
        assertEquals("lost", lost.getStringExtra("from"));
        assertEquals("Key" + app.getString(R.string.txt_Has_lost_connection), lost.getStringExtra("msg"));
        assertEquals("1", column("state"));
        idle(100);
        Cursor c = recordRows();
        assertTrue(c.moveToFirst());
        assertEquals("0", c.getString(c.getColumnIndex("type")));
        assertEquals("1 Bund Road, Shanghai", c.getString(c.getColumnIndex("address")));
        c.close();
    }

    @Test
    public void reconnectingInTimeCancelsTheLostAlert() throws Exception {
        startApp();
        connectTag();

        loseLink();
        // Reconnecting inside that delay sets state back to "0", and no lost alert comes in the 5
        // s after.
        reconnect();
        assertEquals("0", column("state"));
        idle(5_000);
        assertNull(nextStarted(AlertDialogActivity.class));
    }

    @Test
    public void aTagSwitchedOffAgainAfterItCameBackAlertsAgain() throws Exception {
        startApp();
        connectTag();
        // Running the same cycle twice checks that a reconnect leaves the tag able to raise the
        // shutdown alert again.
        for (int round = 0; round < 2; round++) {
            notify(new byte[]{0x5A});
            idle(0);
            ActivityController<AlertDialogActivity> off = Robolectric.buildActivity(AlertDialogActivity.class,
                    nextStarted(AlertDialogActivity.class)).setup();
            assertFalse(off.get().isFinishing());

            shadowOf(gatt).notifyDisconnection(MAC);
            idle(0);
            // reconnect.time under MAC becomes non-zero once the reconnect thread has begun its
            // pass.
            waitFor(() -> share.getLong(MAC + "reconnect.time", 0L) != 0L);
            Thread.sleep(200); // the reconnect thread starts its scan right after
            reconnect();
            assertEquals("0", column("state"));
            // Reconnecting must finish the shutdown alert that is still open.
            assertTrue(off.get().isFinishing());
            off.pause().stop().destroy();
        }
    }

    @Test
    public void aBatteryOfNinetyIsShownAndTheTagStaysConnected() throws Exception {
        startApp();
        connectTag();
        BluetoothGattCharacteristic level = gatt.getService(UartService.BATTERY_SERVICE)
                .getCharacteristic(UartService.BATTERY_LEVEL);
        // 0x5A is read as 90%, as the row check below confirms.
        level.setValue(new byte[]{0x5A});
        // The app's own callback, unwrapped: a battery read before any key press must not throw.
        BluetoothGattCallback callback = ReflectionHelpers.getField(shadowOf(gatt).getGattCallback(), "app");
        callback.onCharacteristicRead(gatt, level, BluetoothGatt.GATT_SUCCESS);
        idle(0);
        assertEquals("90%", rowText(R.id.tvelectricity));
        assertEquals("0", column("state"));
        assertNull(nextStarted(AlertDialogActivity.class));
    }

    @Test
    public void inTheBackgroundAnAlertIsANotificationWhoseTapStopsTheRing() throws Exception {
        startApp();
        connectTag();
        // Pausing and stopping MainActivity puts the app in the background, where an alert becomes
        // a notification instead of an activity.
        main.pause().stop();

        notify(new byte[]{0x5A});
        idle(0);
        assertNull(nextStarted(AlertDialogActivity.class));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification id 1 is the one both background tests read.
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Key", shadowOf(shown).getContentTitle().toString());
        assertEquals(app.getString(R.string.txt_Equipment) + "Key" + app.getString(R.string.already_close),
                shadowOf(shown).getContentText().toString());
        assertTrue(ringPlayed(R.raw.alarm));
        // ALLRINGID is non-zero while the ring plays. Tapping the notification starts
        // ClearNotificationActivity, which sets it back to 0 and finishes within 100 ms.
        assertTrue(share.getInt("ALLRINGID", 0) != 0);

        shown.contentIntent.send();
        Intent tap = nextStarted(ClearNotificationActivity.class);
        ClearNotificationActivity clear = Robolectric.buildActivity(ClearNotificationActivity.class, tap).setup().get();
        assertEquals(0, share.getInt("ALLRINGID", 0));
        idle(100);
        assertTrue(clear.isFinishing());
    }

    @Test
    public void openingTheAppAgainReopensThePendingAlert() throws Exception {
        startApp();
        connectTag();
        main.pause().stop();

        doublePress();
        assertNull(nextStarted(AlertDialogActivity.class));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.txt_Click) + "Key" + app.getString(R.string.txt_Bluetooth_control),
                shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());
        assertTrue(ringPlayed(R.raw.alarm));

        // Bringing MainActivity back to the front starts the pending "alarm" alert for the tag's
        // mac.
        main.start().resume();
        Intent reopened = nextStarted(AlertDialogActivity.class);
        assertEquals("alarm", reopened.getStringExtra("from"));
        assertEquals(MAC, reopened.getStringExtra("mac"));
    }

    /** The phone's last fix and the address Android's Geocoder gives for it. */
    private void placePhone() {
        // The location is stamped with the current time and uses the same coordinates as the
        // address.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Bund Road, Shanghai");
        address.setLatitude(31.23);
        address.setLongitude(121.47);
        // PhoneGeocoder returns this address for any coordinates it is asked about.
        PhoneGeocoder.addresses = Collections.singletonList(address);
    }

    /** Android's Geocoder on this phone: every instance answers with the addresses set here. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static, so placePhone can set it for every Geocoder instance. setUp empties it again
         * before each test.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns a new list on each call, and the max argument is ignored.
            return new ArrayList<>(addresses);
        }

        /**
         * Android 13 added the listener form of getFromLocation. This shadow answers it at once,
         * on the calling thread, with the same addresses.
         */
        @Implementation(minSdk = 33)
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<>(addresses));
        }
    }

    /** The tag's key: one "01" notification on 0xFFE1. */
    private void press() {
        notify(new byte[]{0x01});
    }

    private void notify(byte[] value) {
        // The value is set on the characteristic first, because the onCharacteristicChanged form
        // used here carries no value and the app reads it from the characteristic.
        BluetoothGattCharacteristic key = gatt.getService(UartService.RX_KEY_UUID).getCharacteristic(UartService.RX_KEY_PRESS_UUID);
        key.setValue(value);
        // The registered callback is called directly, so the notification is delivered at once,
        // through FrameworkCallback once offerServices has installed it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key);
    }

    private void doublePress() {
        // Two presses 300 ms apart, then 1.5 s for the service to act on the pair.
        press();
        idle(300);
        press();
        idle(1500);
    }

    private Cursor recordRows() {
        // With all nulls, the select returns every detail_record row.
        return DatabaseHelper.getInstance(app).select("detail_record", null, null, null, null, null, null, null);
    }

    private int records() {
        // The cursor is closed here, so a count never leaves one open.
        Cursor c = recordRows();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The link drops; waits until the reconnect thread has queued the lost alert. */
    private void loseLink() throws InterruptedException {
        shadowOf(gatt).notifyDisconnection(MAC);
        idle(0);
        // HasShowLost under MAC is set by the reconnect thread, on its own time, so waitFor polls
        // for it.
        waitFor(() -> share.getBoolean(MAC + "HasShowLost", false));
        Thread.sleep(200); // the reconnect thread queues the lost alert right after the flag
    }

    /** The tag is seen again by the reconnect scan, accepts the connection and offers its services. */
    private void reconnect() throws Exception {
        // The gatts are counted first so the connectGatt that follows the scan result can be told
        // apart from earlier ones.
        int before = shadowOf(tag).getBluetoothGatts().size();
        // ScanRecord.parseFromBytes is not public API, so it is called through reflection. The
        // bytes are the same advertisement startApp feeds to MainActivity's scan.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF});
        // Every registered LE scan callback gets the result, so the reconnect thread's scan
        // receives it whichever callback it registered.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag, record, -60, 0));
        }
        // After 6 s of looper time, waitFor keeps waiting in real time, because the new
        // connectGatt may come from another thread.
        idle(6_000);
        waitFor(() -> shadowOf(tag).getBluetoothGatts().size() > before);
        gatt = shadowOf(tag).getBluetoothGatts().get(before);
        offerServices(gatt, MAC);
        idle(300);
    }

    /** For work the app does on its own threads: real waits, with the main looper kept going. */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, idling the looper each round. The final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity in front, its scan finds the tag (and more), then UartService starts as MainActivity asks. */
    private void startApp(BluetoothDevice... more) throws Exception {
        // After setup, MainActivity's scan is fed the found devices. 6.3 s later MainActivity asks
        // for UartService, and the service is built by hand from that intent.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        BluetoothAdapter.LeScanCallback scan = AppState.leScan(adapter);
        // Every found device is reported with RSSI -60 and the same advertisement bytes.
        scan.onLeScan(tag, -60, new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF});
        for (BluetoothDevice device : more) {
            scan.onLeScan(device, -60, new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF});
        }
        idle(6300);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UartService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) means no flags and start id 1.
        service = Robolectric.buildService(UartService.class, start).create().startCommand(0, 1).get();
    }

    /** Taps the row's connect button; the tag accepts and offers its services. */
    private void connectTag() {
        tapConnect(0, MAC);
        // Exactly one gatt is expected: the tap must have made the service call connectGatt once.
        assertEquals(1, shadowOf(tag).getBluetoothGatts().size());
        gatt = shadowOf(tag).getBluetoothGatts().get(0);
        offerServices(gatt, MAC);
        // 300 ms lets the service finish discovery and enable notifications before the test goes
        // on.
        idle(300);
    }

    /** Taps the connect button of the row at position, which lists mac; the service calls connectGatt. */
    private void tapConnect(int position, String mac) {
        ListView list = main.get().findViewById(R.id.lvdevice);
        list.getAdapter().getView(position, null, list).findViewById(R.id.tvalarm).performClick();
        // Android copies a broadcast's extras when it is sent; Robolectric delivers the very list
        // that DeviceAdapter empties right after sending, so the list as sent is put back.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "connecting.device".equals(i.getAction())).reduce((a, b) -> b).get();
        sent.putExtra("connlists", new ArrayList<>(Collections.singletonList(mac)));
        idle(0);
    }

    /** The tag accepts the connection and offers its services. */
    private static void offerServices(BluetoothGatt gatt, String mac) {
        // The shadow's callback is wrapped first, so an exception in the app's callback is logged
        // rather than thrown into the test. The battery test unwraps it again through the field
        // app.
        shadowOf(gatt).setGattCallback(new FrameworkCallback(shadowOf(gatt).getGattCallback()));
        shadowOf(gatt).addDiscoverableService(service(UartService.RX_KEY_UUID, UartService.RX_KEY_PRESS_UUID, null));
        // Only the battery characteristic is readable, with the value 0x64. The other two only
        // notify.
        shadowOf(gatt).addDiscoverableService(service(UartService.BATTERY_SERVICE, UartService.BATTERY_LEVEL, new byte[]{0x64}));
        shadowOf(gatt).addDiscoverableService(service(UartService.User_Config, UartService.Disconnect_Reason, null));
        // The alert service's RX_CHAR can only be written and has no descriptor, which is why the
        // first test expects no CCCD value on it.
        BluetoothGattService alert = new BluetoothGattService(UartService.RX_ALART_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alert.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(alert);
        // notifyConnection comes last so the services are already in place when the app discovers
        // them.
        shadowOf(gatt).notifyConnection(mac);
    }

    /**
     * Calls the app's callback as BluetoothGatt does for connectGatt without a handler: an
     * exception thrown there is logged ("Unhandled exception in callback"), not raised.
     */
    private static class FrameworkCallback extends BluetoothGattCallback {
        /**
         * The app's real callback. The battery test reads this field by reflection, so its name
         * matters.
         */
        private final BluetoothGattCallback app;

        FrameworkCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        /**
         * Only unchecked exceptions are caught, since the callback methods declare no checked
         * ones.
         */
        private void run(Runnable call) {
            try {
                call.run();
            } catch (RuntimeException e) {
                Log.w("BluetoothGatt", "Unhandled exception in callback", e);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            run(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            run(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            run(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            run(() -> app.onCharacteristicChanged(g, c));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            run(() -> app.onReadRemoteRssi(g, rssi, status));
        }
    }

    private static BluetoothGattService service(UUID uuid, UUID characteristic, byte[] readable) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Every characteristic can notify. Only those given a value can also be read.
        int props = BluetoothGattCharacteristic.PROPERTY_NOTIFY | (readable != null ? BluetoothGattCharacteristic.PROPERTY_READ : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, props,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Each characteristic gets a CCCD so the tests can check that notifications were enabled
        // on it.
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        // readable may be null, which leaves the characteristic without a value.
        c.setValue(readable);
        s.addCharacteristic(c);
        return s;
    }

    /** The next activity started for cls, skipping others; null when none. */
    private Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent;
        // Activities started for other classes are taken off the queue and dropped, so a later
        // call cannot find them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private String rowText(int id) {
        ListView list = main.get().findViewById(R.id.lvdevice);
        // Always reads row 0, which is MAC's row in the single-tag tests.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    private String column(String column) {
        // Always reads MAC's device_set row.
        return AppState.column(MAC, column, null);
    }

    private void update(String column, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(column, value);
        // Changes only MAC's device_set row, writing the one column given.
        DatabaseHelper.getInstance(app).update("device_set", "mac", MAC, map);
    }
}
