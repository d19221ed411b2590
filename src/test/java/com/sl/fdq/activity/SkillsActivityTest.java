/*
 * Starts SkillsActivity with a title and a URL in its intent, checks that the title bar shows the
 * title and that the WebView loaded the URL, then drives the title bar's back area. With a page in
 * the WebView's history, a click goes back inside the WebView; with none left, the click finishes
 * the activity.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SkillsActivityTest {
    @Test
    public void showsTheTitleAndUrlAndTitleBarBackWalksHistoryThenCloses() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkillsActivity.class)
                .putExtra("title", "Terms").putExtra("url", url);
        // setup() takes the activity through create, start and resume, so the layout is built and
        // the first load has already been requested before the asserts run.
        SkillsActivity activity = Robolectric.buildActivity(SkillsActivity.class, intent).setup().get();

        assertEquals("Terms", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        WebView web = activity.findViewById(R.id.wv_skills);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(url, shadowWeb.getLastLoadedUrl());

        // The user followed a link: one page to go back to.
        shadowWeb.pushEntryToHistory(url);
        shadowWeb.pushEntryToHistory("file:///android_asset/privacy_policy.html");
        activity.findViewById(R.id.rl_left).performClick();
        // With history present, the click must call goBack exactly once and leave the screen open.
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Second click: the test expects no page left to go back to, so the activity finishes
        // instead.
        activity.findViewById(R.id.rl_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
