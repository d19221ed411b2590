package com.sl.fdq.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RecordActivity;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 6 job 1: the Baidu map tab follows the fixes, opens the record lists and marks a picked record. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentBaiduMapLocTest {
    private ShadowLocationManager locations;
    private long time = 1000;

    @Before
    public void setUp() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The helper is kept across tests; each test starts from its own application's database.
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MMKVUtils.getInstance().setMapType(1);
    }

    @Test
    public void followsFixesOpensListsAndMarksPickedRecord() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.baidu).performClick();
        idle();
        FragmentBaiduMapLoc tab = (FragmentBaiduMapLoc) main.getSupportFragmentManager()
                .findFragmentByTag(FragmentBaiduMapLoc.class.getName());
        assertEquals(16f, (float) field(tab.mBaiduMap, "zoom"), 0);

        // The first fix centres the map; later ones only move the my-location layer.
        fix(22.5, 113.9);
        MyLocationData data = (MyLocationData) field(tab.mBaiduMap, "myLocationData");
        assertEquals(22.5, data.latitude, 1e-9);
        assertCentre(tab, 22.5, 113.9);
        fix(22.6, 114.0);
        assertEquals(22.6, ((MyLocationData) field(tab.mBaiduMap, "myLocationData")).latitude, 1e-9);
        assertCentre(tab, 22.5, 113.9);
        tab.getView().findViewById(R.id.button1).performClick();
        fix(22.7, 114.1);
        assertCentre(tab, 22.7, 114.1);

        tab.getView().findViewById(R.id.map_lost_history).performClick();
        Intent lost = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), lost.getComponent().getClassName());
        assertEquals("lost", lost.getStringExtra("type"));
        tab.getView().findViewById(R.id.map_location_listing).performClick();
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals("listing", listing.getStringExtra("type"));

        // Pick a record in the list; back on the tab it shows as a marker.
        record("Keys", "22.3 114.2", "Harbour Road");
        controller.pause();
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, listing).setup().get();
        ListView list = records.findViewById(R.id.lv_record);
        list.performItemClick(list.getChildAt(0), 0, 0);
        controller.resume();
        List<?> markers = (List<?>) field(tab.mBaiduMap, "markers");
        assertEquals(1, markers.size());
        LatLng at = (LatLng) field(markers.get(0), "position");
        assertEquals(22.3, at.latitude, 1e-9);
        assertEquals(114.2, at.longitude, 1e-9);
        // Its icon is the marker layout showing the record's address and name.
        View expected = LayoutInflater.from(main).inflate(R.layout.layout_marklay, null);
        ((TextView) expected.findViewById(R.id.txt_addresss)).setText("Harbour Road");
        ((TextView) expected.findViewById(R.id.marker_name)).setText("Keys");
        Bitmap icon = (Bitmap) field(field(markers.get(0), "icon"), "bitmap");
        assertTrue(icon.sameAs((Bitmap) field(BitmapDescriptorFactory.fromView(expected), "bitmap")));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time += 2000);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        locations.simulateLocation(location);
        idle();
    }

    private void assertCentre(FragmentBaiduMapLoc tab, double latitude, double longitude) throws Exception {
        LatLng target = (LatLng) field(tab.mBaiduMap, "target");
        assertEquals(latitude, target.latitude, 1e-9);
        assertEquals(longitude, target.longitude, 1e-9);
    }

    /** A stored tag and one location record for it, written as UartService writes them. */
    private static void record(String name, String location, String address) {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Map<String, String> tag = new HashMap<>();
        tag.put("name", name);
        tag.put("mac", "00:11:22:33:44:55");
        tag.put("losting", "0");
        tag.put("anti_lost", "1");
        tag.put("light_alarm", "0");
        tag.put("tones", "1");
        tag.put("image_url", "default_image.jpg");
        db.insert("device_set", tag);
        Map<String, String> map = new HashMap<>();
        map.put("address", address);
        map.put("name", name);
        map.put("time", "2024-05-01 10:00:00");
        map.put("location", location);
        map.put("image_url", "default_image.jpg");
        map.put("mac", "00:11:22:33:44:55");
        map.put("type", "1");
        db.insert("detail_record", map);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
