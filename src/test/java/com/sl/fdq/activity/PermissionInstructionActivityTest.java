/*
 * Tests the consent screen. The two links in its prompt open SkillsActivity with the user
 * agreement or the privacy policy. Agreeing stores consent, asks for permissions and then moves on
 * to MainActivity. Disagreeing closes the screen, while back is ignored. clickLink finds the
 * ClickableSpan covering a link's text and clicks it, and assertSkills reads the next started
 * intent from the shadow activity.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sl.fdq.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionInstructionActivityTest {
    @Test
    public void promptLinksOpenTheAgreementAndThePolicy() {
        PermissionInstructionActivity activity = start();
        TextView prompt = activity.findViewById(R.id.tv_readandagree);
        // LinkMovementMethod is what lets taps reach the spans in a TextView; without it the links
        // would not react.
        assertTrue(prompt.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) prompt.getText();

        // The link is found by the text of its string resource, so the prompt must contain
        // index_user verbatim.
        clickLink(prompt, text, activity.getString(R.string.index_user));
        assertSkills(activity, R.string.user_agreement, R.string.url_user);
        clickLink(prompt, text, activity.getString(R.string.index_privacy));
        assertSkills(activity, R.string.privacy_policy, R.string.url_privacy);
    }

    @Test
    public void agreeRecordsConsentAsksPermissionsThenOpensMain() {
        PermissionInstructionActivity activity = start();
        activity.findViewById(R.id.btn_agree).performClick();
        // Consent is stored under share.permission.confirm in the Caller preferences as soon as
        // agree is clicked, before the permission prompt is answered.
        assertTrue(activity.getSharedPreferences("Caller", Context.MODE_PRIVATE)
                .getBoolean("share.permission.confirm", false));

        // The system's permission prompt is open; nothing goes on before its answer.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same request also shows up as a plain start, and nothing else has started before the
        // answer.
        assertEquals(ask.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // BLUETOOTH_SCAN is among the permission names handed to the system prompt.
        assertTrue(Arrays.asList(names).contains(android.Manifest.permission.BLUETOOTH_SCAN));
        AppState.answerPermissions(activity, ask, PackageManager.PERMISSION_GRANTED);

        // After the grant, the screen starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeClosesAndBackDoesNothing() {
        PermissionInstructionActivity activity = start();
        // Back is swallowed, and the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_disagree).performClick();
        assertTrue(activity.isFinishing());
    }

    private static PermissionInstructionActivity start() {
        return Robolectric.buildActivity(PermissionInstructionActivity.class).setup().get();
    }

    private static void clickLink(TextView prompt, Spanned text, String link) {
        int start = text.toString().indexOf(link);
        // Exactly one ClickableSpan must cover the link's characters; no span or overlapping spans
        // fail here.
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(prompt);
    }

    private static void assertSkills(Activity activity, int title, int url) {
        // The next started intent must target SkillsActivity, with title and url extras equal to
        // the given string resources.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkillsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(title), next.getStringExtra("title"));
        assertEquals(activity.getString(url), next.getStringExtra("url"));
    }
}
