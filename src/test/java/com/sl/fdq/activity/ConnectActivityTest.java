/*
 * Drives the device screen end to end: MainActivity and a manually started UartService hold a
 * shadow Bluetooth device whose GATT connection interceptor captures the `BluetoothGatt` and
 * offers three services. `openFromHome` builds home and the service and opens row 0, and `connect`
 * then taps connect and has the tag accept. Each test then reads results from three places: the
 * tag's `device_set` row via `AppState.column`, the characteristics the app wrote, and what the
 * home screen shows after `leave`. Static state shared across tests is reset in `setUp`, and a
 * custom ContextImpl shadow copies each broadcast's intent as it is sent.
 */
package com.sl.fdq.activity;

import static com.sl.fdq.AppState.idle;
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
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sl.fdq.AppState;
import com.sl.fdq.service.UartService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * The device screen, opened from the home row with UartService running and a shadow GATT playing
 * the tag (services 0x1802/0x2A06 alert, 0xFFE0/0xFFE1 keys, 0xFF00/0xFFF3 name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectActivityTest.MarshallingContextImpl.class)
public class ConnectActivityTest {
    /**
     * The stored tag's address, used for both the database row and the shadow remote device.
     */
    private static final String MAC = "C8:FD:19:00:00:01";

    private Application app;
    private ActivityController<MainActivity> home;
    private BluetoothGatt gatt;
    /**
     * The tests keep these two characteristics so they can read back the last value the app wrote:
     * alert level and name.
     */
    private final BluetoothGattCharacteristic alertChar = writable(0x2A06);
    private final BluetoothGattCharacteristic nameChar = writable(0xFFF3);

    @Before
    public void setUp() throws Exception {
        // Singletons that outlive a test: the database helper keeps the first test's Context, and
        // the service's GATT map and the screen's alarm handler are static.
        AppState.resetDatabase();
        AppState.clearGatts();
        ConnectActivity.Timerhandler = null;
        ConnectActivity.handid = null;
        ConnectActivity.msglist = null;

        app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions and the LE feature are set up before anything starts, so the
        // service and the screen find Bluetooth available.
        AppState.grantBluetooth();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // This stored row gives the values the screen shows: name "Keys", battery "87" (shown as
        // "87%") and alarm_str "1", which the distance bar shows as 50.
        AppState.addTag("Keys", MAC, "1", "0", "1", "mBatteryLevel", "87", "alarm_str", "1");

        BluetoothGattService alert = service(0x1802, alertChar);
        BluetoothGattService keys = service(0xFFE0,
                new BluetoothGattCharacteristic(uuid(0xFFE1), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        BluetoothGattService config = service(0xFF00, nameChar);
        // The interceptor runs when the app calls `connectGatt` for this device. It keeps the GATT
        // for the test and adds the three services, so discovery finds them.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(alert);
            shadowOf(g).addDiscoverableService(keys);
            shadowOf(g).addDiscoverableService(config);
        });
    }

    @Test
    public void showsTheStoredDevice() {
        ActivityController<ConnectActivity> fromRow = openFromHome();
        ConnectActivity screen = fromRow.get();

        assertEquals("Keys", text(screen, R.id.connect_title));
        assertEquals("Keys", text(screen, R.id.editText1));
        assertEquals("87%", text(screen, R.id.tvelectricity));
        assertEquals(screen.getString(R.string.connect_text_start_connected), text(screen, R.id.tv_connect_start_or_stop));
        // Before `connect`, the button shows the disconnected drawable and the lost alarm is off.
        assertEquals(R.drawable.home_detail_disconnected, backgroundRes(screen, R.id.connect_or_dis_btn));
        assertEquals(R.drawable.alarm_off, backgroundRes(screen, R.id.connect_start_or_stop_lost));
        assertEquals(50, ((SeekBar) screen.findViewById(R.id.distance_seekbar)).getProgress());

        connect(screen);
        assertEquals(screen.getString(R.string.connect_text_stop_connected), text(screen, R.id.tv_connect_start_or_stop));
        assertEquals(R.drawable.home_detail_connected, backgroundRes(screen, R.id.connect_or_dis_btn));

        // The connected tag also sits in the first radar slot, which opens the same screen.
        leave(fromRow);
        // The radar view needs its 300 ms before slot 1 exists to be tapped.
        home.get().findViewById(R.id.radar).performClick();
        idle(300);
        home.get().findViewById(R.id.radar_lay_1).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        assertEquals("Keys", text(screen, R.id.connect_title));
        assertEquals(screen.getString(R.string.connect_text_stop_connected), text(screen, R.id.tv_connect_start_or_stop));
    }

    @Test
    public void findButtonRingsTheTagEveryTenSecondsUntilPressedAgain() {
        ConnectActivity screen = openFromHome().get();
        View find = screen.findViewById(R.id.detail_search);
        // The find button stays disabled until the tag is connected.
        assertFalse(find.isEnabled());
        connect(screen);
        assertTrue(find.isEnabled());

        find.performClick();
        idle(300);
        // In the Bluetooth Alert Level characteristic, 0x02 is high alert and 0x00 is no alert.
        // Both the characteristic and the GATT's last write are checked.
        assertArrayEquals(new byte[]{0x02}, alertChar.getValue());
        assertArrayEquals(new byte[]{0x02}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(screen.getString(R.string.search_device_stop_tv), text(screen, R.id.tv_search_start_or_stop));
        // `alarmsSent` counts every broadcast since the app started, so the test compares against
        // a baseline. Ringing adds exactly one every 10 s.
        int sent = alarmsSent();
        idle(10_000);
        assertEquals(sent + 1, alarmsSent());

        find.performClick();
        idle(300);
        assertArrayEquals(new byte[]{0x00}, alertChar.getValue());
        assertArrayEquals(new byte[]{0x00}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(screen.getString(R.string.search_device_start_tv), text(screen, R.id.tv_search_start_or_stop));
        // After the second press, 30 s pass without any new alarm broadcast, so the repeat has
        // stopped.
        idle(30_000);
        assertEquals(sent + 1, alarmsSent());
    }

    @Test
    public void renameIsStoredShownAtHomeAndWrittenToTheTag() {
        ActivityController<ConnectActivity> screen = openFromHome();
        connect(screen.get());
        ((EditText) screen.get().findViewById(R.id.editText1)).setText("Wallet");
        // The rename is applied when the screen is left: it is stored, shown in the home row and
        // written to the tag.
        leave(screen);
        assertEquals("Wallet", column("name"));
        assertEquals("Wallet", homeRowText(R.id.tvname));
        // The tag receives the name as one byte per character.
        byte[] sent = "Wallet".getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(sent, nameChar.getValue());
        assertArrayEquals(sent, shadowOf(gatt).getLatestWrittenBytes());

        screen = openRow();
        ((EditText) screen.get().findViewById(R.id.editText1)).setText("");
        leave(screen);
        assertEquals("Wallet", column("name"));
        assertEquals("Wallet", homeRowText(R.id.tvname));
    }

    @Test
    public void lostSwitchStoresLosting() {
        ConnectActivity screen = openFromHome().get();
        View lost = screen.findViewById(R.id.connect_start_or_stop_lost);

        // Each tap flips `losting`. The first tap, from the stored "1", gives "0" with the
        // alarm_on drawable, and the second tap restores "1".
        lost.performClick();
        assertEquals("0", column("losting"));
        assertEquals(R.drawable.alarm_on, backgroundRes(screen, R.id.connect_start_or_stop_lost));
        lost.performClick();
        assertEquals("1", column("losting"));
        assertEquals(R.drawable.alarm_off, backgroundRes(screen, R.id.connect_start_or_stop_lost));
    }

    @Test
    public void distanceBarSnapsToThreeLevelsAndIsShownAgain() {
        ActivityController<ConnectActivity> screen = openFromHome();
        SeekBar bar = screen.get().findViewById(R.id.distance_seekbar);
        SharedPreferences share = app.getSharedPreferences("flyjiang_microcontroller", 0);

        // drag to, snaps to, alarm_str, distanceLevel; the first drag goes down from Middle
        int[][] drags = {{30, 0, 0, 5}, {70, 100, 2, 15}, {20, 0, 0, 5}, {10, 50, 1, 10}, {90, 100, 2, 15}};
        for (int[] d : drags) {
            // `setProgress` alone fires no start or stop tracking, so the test calls the listener
            // around it as a user drag would.
            SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
            l.onStartTrackingTouch(bar);
            bar.setProgress(d[0]);
            l.onStopTrackingTouch(bar);
            assertEquals(d[1], bar.getProgress());
            assertEquals(String.valueOf(d[2]), column("alarm_str"));
            assertEquals(d[3], share.getInt("distanceLevel", 0));
        }
        leave(screen);
        // The reopened screen takes its position from the stored alarm_str 2.
        assertEquals(100, ((SeekBar) openRow().get().findViewById(R.id.distance_seekbar)).getProgress());
    }

    @Test
    public void deleteAsksThenDisconnectsAndForgetsTheTag() {
        ActivityController<ConnectActivity> controller = openFromHome();
        ConnectActivity screen = controller.get();
        connect(screen);

        screen.findViewById(R.id.detail_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.record_dialog_title), text(dialog, R.id.dialog_title));
        assertEquals(screen.getString(R.string.record_dialog_content, "Keys"), text(dialog, R.id.dialog_content));
        // The id is used as it stands. Cancel keeps the screen, the row and the connection.
        dialog.findViewById(R.id.dialog_cancle).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        assertEquals("Keys", column("name"));
        assertTrue(shadowOf(gatt).isConnected());

        screen.findViewById(R.id.detail_delete).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_done).performClick();
        idle(1000);
        assertTrue(screen.isFinishing());
        assertFalse(shadowOf(gatt).isConnected());
        // A null value means the tag's `device_set` row has been deleted.
        assertNull(column("name"));
        SharedPreferences share = app.getSharedPreferences("flyjiang_microcontroller", 0);
        // Because the default is `true`, reading `false` proves the key was written as false, not
        // just missing.
        assertFalse(share.getBoolean(MAC + "connect_state", true));
        assertFalse(share.getBoolean(MAC + "disconnecting", true));
        controller.pause().stop().destroy();
        idle(1000);
        // Once the screen is destroyed, home hides its now-empty list and shows the empty layout.
        assertEquals(View.GONE, home.get().findViewById(R.id.lvdevice).getVisibility());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.lay_emt).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromAlbumOrCameraIsCroppedShownAndStored() throws Exception {
        ActivityController<ConnectActivity> controller = openFromHome();
        ConnectActivity screen = controller.get();
        connect(screen);
        ImageView photo = screen.findViewById(R.id.connect_device);

        // Refused: RxPermissions asks the system, which answers no.
        photo.performClick();
        // The tap starts the system permission request activity. Its extra lists the permissions
        // that were requested.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        String[] asked = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(asked).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        AppState.answerPermissions(screen, ask.intent, PackageManager.PERMISSION_DENIED);
        idle(0);
        assertEquals(screen.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // On refusal the screen shows a toast and no picture popup.
        assertNull(shadowOf(app).getLatestPopupWindow());

        // With both permissions granted, later taps go straight to the popup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Album: a 1600 x 1200 green picture.
        popupItem(photo, R.id.lay_Album);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The registered stream is what the content resolver returns for the picked URI, so the
        // app decodes this JPEG.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(1600, 1200, Color.GREEN)));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A 4:3 album picture ends up as an 800 x 800 square.
        assertSquarePicture(Color.GREEN, photo);

        // Camera: a 900 x 1600 blue shot written where the capture intent asked.
        popupItem(photo, R.id.lay_takephoto);
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The app names the output file in the capture intent. The test writes the shot there as
        // the camera would.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            f.write(jpeg(900, 1600, Color.BLUE));
        }
        // No data is returned, because a capture with `EXTRA_OUTPUT` delivers its result through
        // that file.
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertSquarePicture(Color.BLUE, photo);

        leave(controller);
        File stored = new File(column("image_url"));
        // The stored picture must be non-empty and at most 100 KiB (100 x 1024 bytes).
        assertTrue(stored.length() > 0 && stored.length() <= 100 * 1024);
        ListView rows = home.get().findViewById(R.id.lvdevice);
        // Passing a null convertView makes the adapter build the row fresh from the stored image
        // path.
        assertSquarePicture(Color.BLUE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgdevice));
        home.get().findViewById(R.id.radar).performClick();
        idle(300);
        assertSquarePicture(Color.BLUE, home.get().findViewById(R.id.radar_img_1));
    }

    /** Starts the app (its home screen and UartService) and opens the tag's row. */
    private ActivityController<ConnectActivity> openFromHome() {
        // MainActivity only requests UartService. Robolectric records that intent and the test
        // builds the service from it, with start flags 0 and start id 1.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UartService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UartService.class, started).create().startCommand(0, 1);
        idle(0);
        return openRow();
    }

    private ActivityController<ConnectActivity> openRow() {
        ListView rows = home.get().findViewById(R.id.lvdevice);
        // Clicks row 0 with its freshly built view. The intent this records is the one used to
        // build the screen.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup();
    }

    /** Taps the connect button and lets the tag accept the GATT connection. */
    private void connect(ConnectActivity screen) {
        screen.findViewById(R.id.connect_or_dis_btn).performClick();
        idle(0);
        // `gatt` is set only by the interceptor, so it is null unless the service called
        // `connectGatt`.
        assertNotNull("the service called connectGatt", gatt);
        // The shadow reports the remote device as connected, which the app receives through its
        // GATT callback.
        shadowOf(gatt).notifyConnection(MAC);
        idle(300);
    }

    /** Leaves the screen with its back arrow, as the system then pauses and destroys it. */
    private void leave(ActivityController<ConnectActivity> screen) {
        screen.get().findViewById(R.id.all_return_back1).performClick();
        assertTrue(screen.get().isFinishing());
        // Robolectric does not move a finishing activity through its lifecycle, so the test does.
        // Work done on leaving, such as the rename write, runs during this step and the idle after
        // it.
        screen.pause().stop().destroy();
        idle(300);
    }

    /** The tag's device_set value, or null when the row is gone. */
    private String column(String name) {
        // Reads one column of the tag's row, or null when the row is gone.
        return AppState.column(MAC, name, null);
    }

    private String homeRowText(int id) {
        ListView rows = home.get().findViewById(R.id.lvdevice);
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(id)).getText().toString();
    }

    /**
     * Taps the photo, taps the given popup item, and checks that the item closed the popup.
     */
    private void popupItem(View photo, int item) {
        photo.performClick();
        idle(0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        assertFalse(popup.isShowing());
    }

    /**
     * Encodes a solid-colour image as a JPEG at quality 100.
     */
    private static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, o);
        return o.toByteArray();
    }

    /** The image view shows an 800 x 800 picture of about this colour. */
    private static void assertSquarePicture(int color, View image) {
        Bitmap b = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        assertEquals(800, b.getWidth());
        assertEquals(800, b.getHeight());
        // Only the centre pixel is checked, with each channel allowed to differ by less than 16,
        // since JPEG encoding and scaling shift colours slightly.
        int p = b.getPixel(400, 400);
        assertTrue(Math.abs(Color.red(p) - Color.red(color)) < 16 && Math.abs(Color.green(p) - Color.green(color)) < 16
                && Math.abs(Color.blue(p) - Color.blue(color)) < 16);
    }

    private int alarmsSent() {
        int n = 0;
        // Counts every recorded broadcast with the alarm action, from the app's start onward.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("find.devicel.alarm.on".equals(i.getAction())) n++;
        }
        return n;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int backgroundRes(android.app.Activity a, int id) {
        // Gives the resource id the view's background drawable was inflated from.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static UUID uuid(int short16) {
        // Expands a 16-bit short UUID into the Bluetooth base UUID. For example, 0x2A06 becomes
        // 00002A06-0000-1000-8000-00805F9B34FB; `%04X` pads the value to four uppercase hex
        // digits.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", short16));
    }

    private static BluetoothGattCharacteristic writable(int short16) {
        return new BluetoothGattCharacteristic(uuid(short16), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Builds a primary service holding exactly one characteristic.
     */
    private static BluetoothGattService service(int short16, BluetoothGattCharacteristic c) {
        BluetoothGattService s = new BluetoothGattService(uuid(short16), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(c);
        return s;
    }

    /**
     * Plays Binder: a phone copies a broadcast's extras when it is sent, so the sender may change
     * its list afterwards (ConnectActivity drops the mac from connlists at once).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class MarshallingContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // Writing the intent to a parcel and reading it back gives a separate copy, extras
            // included. Later changes the sender makes to its lists therefore do not reach
            // receivers.
            Parcel p = Parcel.obtain();
            intent.writeToParcel(p, 0);
            // The position must be rewound before reading, otherwise `createFromParcel` would read
            // past the written data.
            p.setDataPosition(0);
            super.sendBroadcast(Intent.CREATOR.createFromParcel(p));
            // The parcel is recycled only after the copy has been made and sent.
            p.recycle();
        }
    }
}
