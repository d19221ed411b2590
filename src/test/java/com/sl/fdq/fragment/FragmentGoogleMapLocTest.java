package com.sl.fdq.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.RecordActivity;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.GPSLocationUtil;
import com.sl.fdq.utils.MMKVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 6 job 2: the Google map tab shows the user's place, opens the record lists and marks a picked record. */
@RunWith(RobolectricTestRunner.class)
public class FragmentGoogleMapLocTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The helper is kept across tests; each test starts from its own application's database.
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        GPSLocationUtil.location = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(51.5);
        known.setLongitude(-0.12);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        MMKVUtils.getInstance().setMapType(2);
    }

    @Test
    public void mapShowsPlaceOpensListsAndMarksPickedRecord() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        FragmentGoogleMapLoc tab = openTab(main);

        assertTrue((boolean) field(tab.map, "myLocationEnabled"));
        LatLng target = (LatLng) field(tab.map, "target");
        assertEquals(51.5, target.latitude, 1e-9);
        assertEquals(-0.12, target.longitude, 1e-9);
        assertEquals(15f, (float) field(tab.map, "zoom"), 0);

        tab.getView().findViewById(R.id.map_lost_history).performClick();
        Intent lost = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), lost.getComponent().getClassName());
        assertEquals("lost", lost.getStringExtra("type"));
        tab.getView().findViewById(R.id.map_location_listing).performClick();
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals("listing", listing.getStringExtra("type"));

        // Pick a record in the list; back on the tab it shows as a marker.
        record("Keys", "51.4 -0.2", "Baker Street");
        controller.pause();
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, listing).setup().get();
        ListView list = records.findViewById(R.id.lv_record);
        list.performItemClick(list.getChildAt(0), 0, 0);
        controller.resume();
        List<?> markers = (List<?>) field(tab.map, "markers");
        assertEquals(1, markers.size());
        assertEquals("Keys", field(markers.get(0), "title"));
        assertEquals("Baker Street", field(markers.get(0), "snippet"));
        LatLng at = (LatLng) field(markers.get(0), "position");
        assertEquals(51.4, at.latitude, 1e-9);
        assertEquals(-0.2, at.longitude, 1e-9);
    }

    @Test
    public void withoutPlayServicesShowsEmptyLayout() {
        FragmentGoogleMapLoc tab = openTab(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.layout_not_empty).getVisibility());
    }

    private static FragmentGoogleMapLoc openTab(MainActivity main) {
        main.findViewById(R.id.google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentGoogleMapLoc) main.getSupportFragmentManager()
                .findFragmentByTag(FragmentGoogleMapLoc.class.getName());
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
}
