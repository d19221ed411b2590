/*
 * Runs MainActivity with location granted, GPS and network providers on, and the stored map type
 * set to 1, then opens the Baidu tab. Fixes are injected through the shadow LocationManager. The
 * map's zoom, my-location data, centre and markers are read by reflection from the tab's
 * mBaiduMap. A stored tag with one location record is then picked through
 * AppState.pickFromTheTabsLists, and the test checks the marker's position and compares its icon
 * pixel by pixel against an inflated marker layout. NATIVE graphics mode makes views and bitmaps
 * really render, which that comparison needs.
 */
package com.sl.fdq.fragment;

import static com.sl.fdq.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.sl.fdq.AppState;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;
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

import java.util.List;

/** The Baidu map tab follows the fixes, opens the record lists and marks a picked record. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentBaiduMapLocTest {
    /**
     * Shadow of the app's LocationManager; setUp creates it and fix() uses it to push locations.
     */
    private ShadowLocationManager locations;
    /**
     * Each fix adds 2000 ms, so every fix is newer than the last: the first is stamped 3000 ms and
     * 3_000_000_000 ns elapsed, the second 5000 ms.
     */
    private long time = 1000;

    @Before
    public void setUp() throws Exception {
        AppState.resetDatabase();
        Context app = RuntimeEnvironment.getApplication();
        AppState.grantLocation();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The stored map type is read by the app; this test always runs with 1.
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
        // Before any fix the map's zoom is 16, compared exactly with a delta of 0.
        assertEquals(16f, (float) getField(tab.mBaiduMap, "zoom"), 0);

        // The first fix centres the map; later ones only move the my-location layer.
        fix(22.5, 113.9);
        MyLocationData data = (MyLocationData) getField(tab.mBaiduMap, "myLocationData");
        assertEquals(22.5, data.latitude, 1e-9);
        assertCentre(tab, 22.5, 113.9);
        // A second fix updates the my-location latitude, but the centre stays on the first fix.
        fix(22.6, 114.0);
        assertEquals(22.6, ((MyLocationData) getField(tab.mBaiduMap, "myLocationData")).latitude, 1e-9);
        assertCentre(tab, 22.5, 113.9);
        // After this button is clicked, the next fix moves the centre again, to 22.7, 114.1.
        tab.getView().findViewById(R.id.button1).performClick();
        fix(22.7, 114.1);
        assertCentre(tab, 22.7, 114.1);

        // Pick a record in the list; back on the tab it shows as a marker.
        record("Keys", "22.3 114.2", "Harbour Road");
        AppState.pickFromTheTabsLists(controller, tab.getView());
        // Exactly one marker means only the picked record is drawn.
        List<?> markers = (List<?>) getField(tab.mBaiduMap, "markers");
        assertEquals(1, markers.size());
        LatLng at = (LatLng) getField(markers.get(0), "position");
        assertEquals(22.3, at.latitude, 1e-9);
        assertEquals(114.2, at.longitude, 1e-9);
        // Its icon is the marker layout showing the record's address and name.
        View expected = LayoutInflater.from(main).inflate(R.layout.layout_marklay, null);
        ((TextView) expected.findViewById(R.id.txt_addresss)).setText("Harbour Road");
        ((TextView) expected.findViewById(R.id.marker_name)).setText("Keys");
        // The marker's icon descriptor holds the rendered bitmap; sameAs compares size, config and
        // pixels.
        Bitmap icon = (Bitmap) getField(getField(markers.get(0), "icon"), "bitmap");
        assertTrue(icon.sameAs((Bitmap) getField(BitmapDescriptorFactory.fromView(expected), "bitmap")));
    }

    private void fix(double latitude, double longitude) {
        // Each call makes a GPS-provider location with both wall-clock and elapsed-realtime stamps
        // advanced together, then idles the main looper so the tab's listener has run before the
        // caller asserts.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time += 2000);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        locations.simulateLocation(location);
        idle();
    }

    private void assertCentre(FragmentBaiduMapLoc tab, double latitude, double longitude) throws Exception {
        // "target" is the map's current centre; a tolerance of 1e-9 allows for double rounding.
        LatLng target = (LatLng) getField(tab.mBaiduMap, "target");
        assertEquals(latitude, target.latitude, 1e-9);
        assertEquals(longitude, target.longitude, 1e-9);
    }

    /** A stored tag and one location record for it, written as UartService writes them. */
    private static void record(String name, String location, String address) {
        // The trailing pair sets the image_url column; the shared MAC is what ties the record
        // written next to this tag.
        AppState.addTag(name, "00:11:22:33:44:55", "0", "1", "1", "image_url", "default_image.jpg");
        AppState.addRecord(name, "00:11:22:33:44:55", "1", "2024-05-01 10:00:00", location, address);
    }
}
