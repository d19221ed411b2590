/*
 * Runs MainActivity with the stored map type set to 2 and opens the Google map tab. setUp grants
 * location, enables both providers and gives the network provider a last known location of 51.5,
 * -0.12. The first test installs a package named com.google.android.gms so the tab finds Play
 * Services. It expects my-location on, the camera on the last known place at zoom 15, and a titled
 * marker for a picked record. The second test leaves the package out and expects the empty layout,
 * plus a tab that still resumes when picked coordinates wait in shared preferences.
 */
package com.sl.fdq.fragment;

import static com.sl.fdq.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.sl.fdq.AppState;
import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.R;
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

import java.util.List;

/** The Google map tab shows the user's place, opens the record lists and marks a picked record. */
@RunWith(RobolectricTestRunner.class)
public class FragmentGoogleMapLocTest {
    /**
     * Application context shared by setUp and the tests for system services, the package manager
     * and preferences.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        AppState.resetDatabase();
        // The static cached location is cleared, so a fix kept from an earlier test cannot stand
        // in for the last known location set below.
        GPSLocationUtil.location = null;
        app = RuntimeEnvironment.getApplication();
        AppState.grantLocation();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(51.5);
        known.setLongitude(-0.12);
        // This is the only location supplied; no fix is simulated, so the centre checked later
        // must come from it.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        MMKVUtils.getInstance().setMapType(2);
    }

    @Test
    public void mapShowsPlaceOpensListsAndMarksPickedRecord() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Only the package's presence is supplied; the test relies on that being enough for the
        // tab to use the map.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        FragmentGoogleMapLoc tab = openTab(main);

        // The map's fields are read by reflection; my-location must be on and the camera on the
        // last known place.
        assertTrue((boolean) getField(tab.map, "myLocationEnabled"));
        LatLng target = (LatLng) getField(tab.map, "target");
        assertEquals(51.5, target.latitude, 1e-9);
        assertEquals(-0.12, target.longitude, 1e-9);
        // Zoom 15 is compared exactly.
        assertEquals(15f, (float) getField(tab.map, "zoom"), 0);

        // Pick a record in the list; back on the tab it shows as a marker.
        record("Keys", "51.4 -0.2", "Baker Street");
        AppState.pickFromTheTabsLists(controller, tab.getView());
        List<?> markers = (List<?>) getField(tab.map, "markers");
        assertEquals(1, markers.size());
        // Title is the tag name and snippet the record's address, taken from the record written
        // above.
        assertEquals("Keys", getField(markers.get(0), "title"));
        assertEquals("Baker Street", getField(markers.get(0), "snippet"));
        LatLng at = (LatLng) getField(markers.get(0), "position");
        assertEquals(51.4, at.latitude, 1e-9);
        assertEquals(-0.2, at.longitude, 1e-9);
    }

    @Test
    public void withoutPlayServicesShowsEmptyLayoutAndResumesWithAPickedRecord() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentGoogleMapLoc tab = openTab(controller.get());

        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.layout_not_empty).getVisibility());

        // A record picked from the Baidu tab's list: back on the main screen, no map to mark it on.
        app.getSharedPreferences("flyjiang_microcontroller", 0).edit()
                .putString("latitude", "51.4").putString("longitude", "-0.2").commit();
        // Pause then resume runs the tab's resume path with picked coordinates present; the test
        // only requires it to finish with the tab resumed.
        controller.pause().resume();
        assertTrue(tab.isResumed());
    }

    private static FragmentGoogleMapLoc openTab(MainActivity main) {
        // Clicking the bottom tab adds the fragment, and idling commits that transaction before
        // the tab is looked up by its class-name tag.
        main.findViewById(R.id.google).performClick();
        idle();
        return (FragmentGoogleMapLoc) main.getSupportFragmentManager()
                .findFragmentByTag(FragmentGoogleMapLoc.class.getName());
    }

    /** A stored tag and one location record for it, written as UartService writes them. */
    private static void record(String name, String location, String address) {
        // Same helper as in the Baidu test: the shared MAC ties the record to this tag, and the
        // trailing pair fills image_url.
        AppState.addTag(name, "00:11:22:33:44:55", "0", "1", "1", "image_url", "default_image.jpg");
        AppState.addRecord(name, "00:11:22:33:44:55", "1", "2024-05-01 10:00:00", location, address);
    }
}
