/*
 * Checks the alert screen's rules, using intents built the way UartService builds them. Alerts are
 * opened through `open`, which calls `setup` and then `AppState.idle`. Shared preferences keep,
 * per MAC, a marker of the open alert plus one `ALLRINGID` for the ring they all share. Because
 * `AlertDialogActivity.maclist` and the ring record are static and outlive a test, `setUp` clears
 * both before each test.
 */
package com.sl.fdq.activity;

import static com.sl.fdq.AppState.idle;
import static com.sl.fdq.AppState.ringPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.sl.fdq.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The alert screen's own rules, with alerts as UartService builds them. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {
    private Application app;
    private SharedPreferences share;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the preferences file the alert screen writes, which the assertions below read:
        // the per-MAC `current_alarm_mac` marker and `ALLRINGID`.
        share = app.getSharedPreferences("flyjiang_microcontroller", 0);
        // The static list is reset here, otherwise alerts left open by an earlier test would count
        // as already showing.
        AlertDialogActivity.maclist = null;
        AppState.resetRing();
    }

    @Test
    public void backIsIgnoredConfirmClearsTheMarkerAndADuplicateClosesAtOnce() throws Exception {
        ActivityController<AlertDialogActivity> first = open("alarm", "AA");
        // The key is the MAC followed by "current_alarm_mac" and holds that MAC while its alert is
        // open.
        assertEquals("AA", share.getString("AAcurrent_alarm_mac", ""));
        assertTrue(ringPlayed(R.raw.alarm));
        // Both the down and the up event are sent, so the test covers back handling on either one.
        first.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is swallowed, so only the confirm button can close the alert.
        assertFalse(first.get().isFinishing());

        first.get().findViewById(R.id.confirm_btn).performClick();
        assertTrue(first.get().isFinishing());
        assertEquals("", share.getString("AAcurrent_alarm_mac", ""));
        // Robolectric does not move a finishing activity through its lifecycle, so the test does
        // it the way the system would.
        first.pause().stop().destroy();

        open("alarm", "AA");
        // Only `create()` is called, because the duplicate must finish during its own creation
        // while the reopened "AA" alert is still showing.
        ActivityController<AlertDialogActivity> again = Robolectric.buildActivity(AlertDialogActivity.class,
                intent("alarm", "AA")).create();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void theSharedRingStopsWhenTheLastOpenAlertCloses() throws Exception {
        ActivityController<AlertDialogActivity> lost = open("lost", "AA");
        // A nonzero `ALLRINGID` means a ring is playing. The second alert reuses it instead of
        // starting another.
        int ring = share.getInt("ALLRINGID", 0);
        assertTrue(ring != 0);
        ActivityController<AlertDialogActivity> off = open("shutdown", "BB");
        assertEquals(ring, share.getInt("ALLRINGID", 0));

        assertTrue(lost.get().isFinishing()); // a new alert closes the ones already open
        lost.pause().stop().destroy();
        // The ring survives the first alert's destruction because "BB" is still open.
        assertEquals(ring, share.getInt("ALLRINGID", 0));

        off.get().findViewById(R.id.confirm_btn).performClick();
        off.pause().stop().destroy();
        // Once the last open alert is confirmed and destroyed, `ALLRINGID` returns to 0.
        assertEquals(0, share.getInt("ALLRINGID", 0));
    }

    @Test
    public void anAlertClosedByANewerOneLetsItsTagAlertAgain() {
        ActivityController<AlertDialogActivity> off = open("shutdown", "AA");
        open("alarm", "BB");
        assertTrue(off.get().isFinishing());
        off.pause().stop().destroy();
        // Being closed by a newer alert clears the tag's state, so a new "shutdown" for "AA" stays
        // open instead of being taken for a duplicate.
        assertFalse(open("shutdown", "AA").get().isFinishing());
    }

    private ActivityController<AlertDialogActivity> open(String from, String mac) {
        ActivityController<AlertDialogActivity> alert =
                Robolectric.buildActivity(AlertDialogActivity.class, intent(from, mac)).setup();
        idle();
        return alert;
    }

    /**
     * `from` picks the alert kind ("alarm", "lost", "shutdown") and `mac` the tag. The name,
     * message and tones extras are the same in every test.
     */
    private Intent intent(String from, String mac) {
        return new Intent(app, AlertDialogActivity.class).putExtra("from", from).putExtra("mac", mac)
                .putExtra("name", "Key").putExtra("msg", "Key alert").putExtra("tones", "1");
    }
}
