/*
 * Drives MainActivity under Robolectric through its tabs, the map-type switch, the startup
 * permission and Bluetooth flow, the GPS hint, the startup location lookup and the double-back
 * exit. Every test builds the screen with start(), which runs the full lifecycle and drains the
 * main looper so that posted work has run before anything is asserted. The helpers shown and
 * assertMapTabs read tab selection, fragments looked up by tag and view visibility. back sends a
 * raw back key straight to onKeyDown.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sl.fdq.AppState;
import com.sl.fdq.fragment.FragmentGoogleMapLoc;
import com.sl.fdq.fragment.FragmentHomepage;
import com.sl.fdq.fragment.FragmentRadar;
import com.sl.fdq.fragment.FragmentSetting;
import com.sl.fdq.service.UartService;
import com.sl.fdq.utils.MMKVUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheHomeTab() {
        MainActivity activity = start();

        assertTrue(activity.findViewById(R.id.home).isSelected());
        assertFalse(activity.findViewById(R.id.radar).isSelected());
        // Fragments are looked up by their class name used as the tag, the same key that shown()
        // uses.
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag(FragmentHomepage.class.getName());
        assertNotNull(home);
        assertTrue(home.isAdded());
    }

    @Test
    public void eachTabShowsItsFragmentAndKeepsIt() {
        MainActivity activity = start();
        Fragment home = shown(activity, R.id.home, FragmentHomepage.class);
        Fragment radar = shown(activity, R.id.radar, FragmentRadar.class);
        // Switching tabs hides the previous fragment instead of removing it, so the same instance
        // returns later, as the assertSame calls below check.
        assertTrue(home.isHidden());
        shown(activity, R.id.google, FragmentGoogleMapLoc.class);
        shown(activity, R.id.settings, FragmentSetting.class);
        assertTrue(radar.isHidden());
        assertSame(radar, shown(activity, R.id.radar, FragmentRadar.class));
        assertSame(home, shown(activity, R.id.home, FragmentHomepage.class));
    }

    @Test
    public void mapTypeOnePicksTheBaiduTabAndFollowsChanges() {
        MainActivity activity = start();
        // With no map type stored, the google tab shows and the baidu tab is gone.
        assertMapTabs(activity, false);
        MMKVUtils.getInstance().setMapType(1); // as the map picker does, while the screen is open
        assertMapTabs(activity, true);
        MMKVUtils.getInstance().setMapType(2);
        assertMapTabs(activity, false);

        MMKVUtils.getInstance().setMapType(1);
        // A freshly started screen reads the stored type 1 at startup as well, not only through
        // change notifications.
        assertMapTabs(start(), true);
    }

    @Test
    public void grantedPermissionsAskForBluetoothAndStartTheService() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // The first activity started for a result is the system permission request, and
        // AppState.answerPermissions replies to it with PERMISSION_GRANTED.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        AppState.answerPermissions(activity, ask, PackageManager.PERMISSION_GRANTED);

        // After the grant, the screen asks for Bluetooth to be enabled and starts UartService.
        Intent enable = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(UartService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // Refusing to enable Bluetooth closes the screen.
        shadow.receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsOffShowsTheHintAndOpensLocationSettings() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before start, so the startup check sees it disabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.open_gps)));
        boolean opened = false;
        Intent next;
        // The settings intent need not be the first activity started, so every queued start is
        // drained and checked.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            opened |= Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction());
        }
        assertTrue(opened);
    }

    @Test
    public void theStartupLocationLookupStopsItsUpdatesAtTheFirstFix() {
        // Location permission is granted first so that the startup lookup can register for
        // updates.
        AppState.grantLocation();
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        assertFalse(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        fix.setTime(System.currentTimeMillis());
        // One simulated fix, delivered once the looper idles, must remove every request on both
        // the network and GPS providers.
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void twoBackPressesWithinTwoSecondsClose() throws InterruptedException {
        MainActivity activity = start();
        // The first press only shows the again_exit toast.
        back(activity);
        assertEquals(activity.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(2100); // the screen reads the wall clock
        // More than two seconds have passed, so the earlier press no longer counts and this press
        // starts a new window. The next press falls inside that window and closes the screen.
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains posted startup work, such as fragment transactions and the GPS check, before the
        // test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(MainActivity activity, int tab, Class<? extends Fragment> clazz) {
        // Idling the looper after the click lets any posted fragment transaction run before the
        // fragment manager is read.
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(tab).isSelected());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(clazz.getName());
        assertTrue(fragment.isAdded());
        assertTrue(fragment.isVisible());
        return fragment;
    }

    private static void assertMapTabs(MainActivity activity, boolean baidu) {
        assertEquals(baidu ? View.VISIBLE : View.GONE, activity.findViewById(R.id.baidu).getVisibility());
        assertEquals(baidu ? View.GONE : View.VISIBLE, activity.findViewById(R.id.google).getVisibility());
    }

    private static void back(MainActivity activity) {
        // Calls onKeyDown directly with an ACTION_DOWN back event, so only the activity's own key
        // handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
