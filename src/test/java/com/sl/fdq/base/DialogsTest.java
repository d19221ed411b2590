/*
 * Exercises the two dialog classes on a bare Activity. LoadingProgressDialog is built by a static
 * factory and closed by the static disDialog, so setUp clears any held dialog before each test to
 * keep one test's dialog from reaching the next. The tests cover the loading dialog's message and
 * frame animation, and check that a dialog tied to a destroyed activity is not returned for a new
 * one. They also cover WarnDialog's title, message and OK label, and the rule that OK runs an
 * optional listener while cancel only closes the dialog.
 */
package com.sl.fdq.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.sl.fdq.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;

    @Before
    public void setUp() {
        LoadingProgressDialog.disDialog(); // the dialog is kept statically
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadingDialogShowsItsMessageAndDisDialogDismissesIt() {
        // setMessage returns the dialog itself, which lets the chained call keep the instance that
        // is shown and later checked.
        LoadingProgressDialog dialog = LoadingProgressDialog.createDialog(activity).setMessage("Saving");
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Saving", ((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
        // Focus is delivered by hand, and the test then expects the loading image's
        // AnimationDrawable background to be running.
        dialog.onWindowFocusChanged(true);
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.loadingImageView).getBackground()).isRunning());

        // disDialog takes no argument; it closes the statically held instance, which is the one
        // shown above.
        LoadingProgressDialog.disDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogOfAClosedScreenIsNotHandedToTheNextOne() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        LoadingProgressDialog.createDialog(first.get()).show();
        // The first screen is taken all the way to destroyed while its dialog is still held
        // statically.
        first.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingProgressDialog dialog = LoadingProgressDialog.createDialog(next);
        // The dialog's context wraps its base context, and that base must be the new activity.
        // This proves createDialog built a fresh dialog rather than handing back the one bound to
        // the destroyed screen.
        assertSame(next, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void warnDialogShowsTitleAndMessageAndOkCloses() {
        WarnDialog dialog = new WarnDialog(activity, "Title", "Message");
        dialog.show();
        // The alert title has no public id constant, so it is looked up by the framework's
        // internal name "alertTitle".
        int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        assertEquals("Title", ((TextView) dialog.findViewById(titleId)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.ok), dialog.getOkButton().getText().toString());
        dialog.getOkButton().performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void warnDialogOkRunsTheListenerAndCancelOnlyCloses() {
        // A one-element array lets the lambda record the clicked view, since a captured local must
        // be effectively final.
        View[] clicked = new View[1];
        WarnDialog dialog = new WarnDialog(activity, "Title", "Message", v -> clicked[0] = v);
        dialog.show();
        // Cancel must close the dialog without calling the listener, so clicked[0] stays null.
        dialog.getCancelButton().performClick();
        assertFalse(dialog.isShowing());
        assertNull(clicked[0]);

        // The same dialog is shown again to prove it can be reopened after dismissal; OK then
        // closes it and passes the OK button itself to the listener.
        dialog.show();
        dialog.getOkButton().performClick();
        assertFalse(dialog.isShowing());
        assertSame(dialog.getOkButton(), clicked[0]);
    }
}
