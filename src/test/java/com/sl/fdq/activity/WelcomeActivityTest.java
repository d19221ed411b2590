/*
 * Walks the welcome ViewPager from its first page to its third and presses the start button there.
 * The first page shows the first welcome image and title with the start button not visible; the
 * third page shows the button. Without a stored permission consent the button opens
 * PermissionInstructionActivity. After SharePreferecnceUtils.setPermissionConfirm a new welcome
 * screen opens MainActivity instead. Both paths finish the welcome screen. The page helper finds
 * page views through the fragments the pager adapter added, and assertNextStarted reads the intent
 * Robolectric recorded.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sl.fdq.utils.SharePreferecnceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Test
    public void pagesToTheStartButtonWhichOpensConsentFirstThenMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The pager is taken to be the first child of the content view, which is how this screen's
        // layout is laid out.
        ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        View first = page(welcome, pager, 0);
        assertEquals(R.drawable.icon_welcom1,
                shadowOf(((ImageView) first.findViewById(R.id.imageView4)).getDrawable()).getCreatedFromResId());
        assertEquals(welcome.getString(R.string.title_welcom_text1),
                ((TextView) first.findViewById(R.id.txttitle)).getText().toString());
        // Either INVISIBLE or GONE passes; only VISIBLE on the first page fails.
        assertTrue(first.findViewById(R.id.btn_start).getVisibility() != View.VISIBLE);

        // Position 2 is the third page; with smoothScroll false the jump happens at once and there
        // is no scroll animation to wait for.
        pager.setCurrentItem(2, false);
        View start = page(welcome, pager, 2).findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertNextStarted(welcome, PermissionInstructionActivity.class);
        assertTrue(welcome.isFinishing());

        // Consent is persisted, so a welcome screen built after this reads it and routes the start
        // button to the main screen.
        SharePreferecnceUtils.setPermissionConfirm();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager2 = (ViewPager) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
        pager2.setCurrentItem(2, false);
        page(again, pager2, 2).findViewById(R.id.btn_start).performClick();
        assertNextStarted(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }

    private static View page(WelcomeActivity activity, ViewPager pager, int position) {
        // Pending fragment transactions run on the main looper; idling first makes sure the page's
        // fragment and its view exist before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // "android:switcher:<pagerId>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments when item ids equal positions. If no page is found, getView() throws and the
        // test fails.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    private static void assertNextStarted(WelcomeActivity activity, Class<?> expected) {
        // getNextStartedActivity consumes the recorded intent; if nothing was started it returns
        // null and the next line fails.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }
}
