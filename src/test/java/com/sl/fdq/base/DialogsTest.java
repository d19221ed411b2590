package com.sl.fdq.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.sl.fdq.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        LoadingProgressDialog dialog = LoadingProgressDialog.createDialog(activity).setMessage("Saving");
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Saving", ((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
        dialog.onWindowFocusChanged(true);
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.loadingImageView).getBackground()).isRunning());

        LoadingProgressDialog.disDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void warnDialogDismissesOnAClick() {
        WarnDialog dialog = new WarnDialog(activity, "Title", "Message");
        dialog.show();
        assertTrue(dialog.isShowing());
        Button button = new Button(activity);
        button.setOnClickListener(dialog);
        button.performClick();
        assertFalse(dialog.isShowing());
    }
}
