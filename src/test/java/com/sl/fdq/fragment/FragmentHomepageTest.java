/*
 * Covers the home tab's Bluetooth LE scan and device list. setUp resets the database, grants
 * Bluetooth permissions, enables the GPS provider and switches the shadow adapter on. The main
 * test seeds three stored tags and lets MainActivity start a scan, which shows a progress dialog.
 * It feeds advertisements to the callback the app registered, then idles past the scan and checks
 * both the stored rows and the list rows. The other tests cover a device without the LE feature, a
 * recycled row while a connect times out, and the timing of BluetoothManagerUtil's scan when it is
 * restarted or has no adapter.
 */
package com.sl.fdq.fragment;

import static com.sl.fdq.AppState.addTag;
import static com.sl.fdq.AppState.column;
import static com.sl.fdq.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.fdq.AppState;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.utils.BluetoothManagerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The home tab scans for tags and lists them. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomepageTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.resetDatabase();
        AppState.grantBluetooth();
        // The GPS provider is enabled for every test; it is part of what the tab needs before it
        // scans.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void scanListsNamedTagsWithKnownServices() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        addTag("Old", "00:00:00:00:00:01", "0", "0", "1", "state", "0", "connected", "1");   // connected before, not seen
        addTag("Gone", "00:00:00:00:00:02", "0", "0", "1", "state", "1", "connected", "1");  // unconnected, not seen
        addTag("Far", "00:00:00:00:00:03", "0", "0", "1", "state", "2", "connected", "0");   // out of range, seen again

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.In_scanning), shadowOf((ProgressDialog) dialog).getMessage().toString());
        // The LeScanCallback the app registered on the adapter; calling it stands in for real
        // advertisements.
        BluetoothAdapter.LeScanCallback scan = AppState.leScan(adapter);

        // Key A arrives twice with different RSSI and must still end up as a single row.
        scan.onLeScan(device("Key A", "11:22:33:44:55:01"), -60, advert(0xFFE0));
        scan.onLeScan(device("Key A", "11:22:33:44:55:01"), -61, advert(0xFFE0));
        scan.onLeScan(device("Key B", "11:22:33:44:55:02"), -70, advert(0x1802));
        // Far's MAC is already stored, so its advertisement updates that row rather than adding
        // one.
        scan.onLeScan(device("Far", "00:00:00:00:00:03"), -70, advert(0x1803));
        // Band advertises 0x180F, and the device below has no name; neither may be stored.
        scan.onLeScan(device("Band", "11:22:33:44:55:03"), -50, advert(0x180F));
        scan.onLeScan(device(null, "11:22:33:44:55:04"), -50, advert(0xFFE0));
        // Idling 6.3 s runs the scan past its end, which must close the progress dialog.
        idle(6300);

        assertFalse(dialog.isShowing());
        // SQL || concatenates the columns with '|' between them: anti_lost 0, light_alarm 0, tones
        // 1, losting 0, state 1. This is the row stored for the newly seen Key A.
        assertEquals("0|0|1|0|1", column("11:22:33:44:55:01", "anti_lost||'|'||light_alarm||'|'||tones||'|'||losting||'|'||state", ""));
        assertEquals("Key B", column("11:22:33:44:55:02", "name", ""));
        assertEquals("", column("11:22:33:44:55:03", "name", ""));
        assertEquals("", column("11:22:33:44:55:04", "name", ""));
        // Old, a tag connected before and not seen in this scan, moves to state 2.
        assertEquals("2", column("00:00:00:00:00:01", "state", ""));
        // Gone, an unconnected tag that was not seen, has no row left; an empty result stands for
        // no row with that MAC.
        assertEquals("", column("00:00:00:00:00:02", "name", ""));
        // Far was seen again, so its state goes from 2 to 1.
        assertEquals("1", column("00:00:00:00:00:03", "state", ""));

        ListView list = activity.findViewById(R.id.lvdevice);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Four rows: Old, Far, Key A and Key B. Gone was removed, and Band and the nameless device
        // were never stored.
        assertEquals(4, list.getAdapter().getCount());
        Map<String, View> rows = new HashMap<>();
        // Rows are keyed by their displayed name, since the list order is not asserted here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.tvname), row);
        }
        View keyA = rows.get("Key A");
        assertEquals(app.getString(R.string.state_Unconnected), text(keyA, R.id.tvstate));
        // No battery level has been read for a new tag, so the row shows the unknown text.
        assertEquals(app.getString(R.string.unknown), text(keyA, R.id.tvelectricity));
        // a new row keeps the table default alarm_distance 1 (m) until it connects: 3 ft
        assertEquals("3", text(keyA, R.id.tvdistance));
        assertEquals("ft", text(keyA, R.id.tv_unit));
        assertEquals(app.getString(R.string.no_rang), text(rows.get("Old"), R.id.tvstate));
        assertTrue(rows.containsKey("Key B"));
    }

    /**
     * Without the LE feature the tab must show the toast and never register a scan callback.
     */
    @Test
    public void withoutBluetoothLeTheTabSaysSo() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(app.getString(R.string.manage_device_cant_conn_blue), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aRowShowingAnotherTagWhenAConnectTimesOutKeepsThatTag() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Linked has state 0 and Near has state 1; the test expects Near at position 1 of the
        // list.
        addTag("Linked", "00:00:00:00:00:01", "0", "0", "1", "state", "0");
        addTag("Near", "00:00:00:00:00:02", "0", "0", "1", "state", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.lvdevice);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Near", text(row, R.id.tvname));
        // Tapping the alarm view on an unconnected row starts a connect, and the row shows the
        // connecting text.
        row.findViewById(R.id.tvalarm).performClick();
        assertEquals(app.getString(R.string.connect_text_start_connecting), text(row, R.id.tvstate));

        list.getAdapter().getView(0, row, list); // scrolled: the row now shows the connected tag
        // Twenty seconds covers the connect timeout. The timeout must not write into the row,
        // which now shows Linked: it stays connected with its alarm view disabled.
        idle(20_000);
        assertEquals(app.getString(R.string.state_connected), text(row, R.id.tvstate));
        assertFalse(row.findViewById(R.id.tvalarm).isEnabled());
    }

    @Test
    public void aScanStoppedAndStartedAgainRunsItsFullTimeAndNoneStartsWithoutBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A one-element array counts calls to the no-argument callback, which marks the end of a
        // scan.
        int[] ended = {0};
        BluetoothManagerUtil scan = new BluetoothManagerUtil(app, new BluetoothManagerUtil.BlueCallBack() {
            @Override
            public void blueCallBack(HashMap<String, String> hd) {
            }

            @Override
            public void blueCallBack() {
                ended[0]++;
            }
        }, new Handler(Looper.getMainLooper()));
        scan.scanLeDevice(true);
        idle(3000);
        // Timeline: start at 0 s, then stop and restart at 3 s. At 7 s the scan must still run
        // with no end reported, so the stop dropped the first timer. At 10 s, 7 s after the
        // restart, it has ended with exactly one callback.
        scan.scanLeDevice(false);
        scan.scanLeDevice(true);
        idle(4000);
        assertTrue(scan.isStart());
        assertEquals(0, ended[0]);
        idle(3000);
        assertFalse(scan.isStart());
        assertEquals(1, ended[0]);

        // With Bluetooth unsupported and the static adapter cleared, a start request must leave
        // the scan not started.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothManagerUtil.setmBluetoothAdapter(null);
        scan.scanLeDevice(true);
        assertFalse(scan.isStart());
    }

    private BluetoothDevice device(String name, String mac) {
        // The device is obtained by MAC and named through its shadow; a null name is allowed, to
        // model a nameless advertiser.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Advertising data: flags, then a complete list of one 16-bit service UUID. */
    private static byte[] advert(int uuid16) {
        // Two AD structures, each a length byte then a type: flags (0x01, 0x06), then a complete
        // 16-bit UUID list (0x03) written little-endian. For example, 0xFFE0 gives 0xE0, 0xFF. The
        // zero bytes after them end the data.
        return new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), 0, 0, 0};
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
