/*
 * Checks that FragmentLocation puts a Baidu map fragment in its lay_loc container when the stored
 * map type is 1, and a Google map fragment when no type has been set or the type is 2. Each check
 * builds a fresh FragmentLocation and hosts it in a bare FragmentActivity, so every check reads
 * the type stored at that moment.
 */
package com.sl.fdq.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sl.fdq.activity.R;
import com.sl.fdq.utils.MMKVUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentLocationTest {
    @Test
    public void showsTheBaiduMapForTypeOneAndGoogleOtherwise() {
        // No map type has been set yet in this test, and that case is expected to show Google.
        assertTrue(hostedMap() instanceof FragmentGoogleMapLoc);
        MMKVUtils.getInstance().setMapType(1);
        assertTrue(hostedMap() instanceof FragmentBaiduMapLoc);
        MMKVUtils.getInstance().setMapType(2);
        assertTrue(hostedMap() instanceof FragmentGoogleMapLoc);
    }

    private static Fragment hostedMap() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentLocation location = new FragmentLocation();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, location).commitNow();
        // Idling the main looper lets anything FragmentLocation posted while it was created run
        // before its child is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = location.getChildFragmentManager().findFragmentById(R.id.lay_loc);
        assertTrue(map.isAdded());
        return map;
    }
}
