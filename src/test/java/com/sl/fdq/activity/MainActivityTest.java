package com.sl.fdq.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.sl.fdq.fragment.FragmentHomepage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheHomeTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.home).isSelected());
        assertFalse(activity.findViewById(R.id.radar).isSelected());
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag(FragmentHomepage.class.getName());
        assertNotNull(home);
        assertTrue(home.isAdded());
    }
}
