/*
 * Opens each listed screen while an alert is pending on UILApplication. It expects
 * AlertDialogActivity to start again with that alert and the alert's notification to be cancelled.
 * Each round posts the notification with id 2 and stores the intent, the dialog flag and the
 * notify id on UILApplication. It then builds the screen with the same extras every time.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sl.fdq.AppState;
import com.sl.fdq.UILApplication;
import com.sl.fdq.utils.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Every screen that checks the pending alert reopens it on resume and clears its notification. */
@RunWith(RobolectricTestRunner.class)
public class PendingAlertTest {
    @Test
    public void eachScreenReopensThePendingAlertAndCancelsItsNotification() {
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class,
                RadarUnitAcitivity.class, RadarFrequencyAcitivity.class, MapSetAcitivity.class,
                DoubleClickAcitivity.class, HelpActivity.class, HelpInfoActivity.class,
                RecordListAcitivity.class, RadarInfomationActivity.class, CameraActivity.class,
                ConnectActivity.class, RecordActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<? extends Activity> screen : screens) {
            // As UartService leaves an alert raised in the background (second tag, row id 2).
            Intent alert = new Intent(app, AlertDialogActivity.class).putExtra("from", "lost")
                    .putExtra("mac", "AA:BB:CC:DD:EE:01").putExtra("name", "Keys").putExtra("msg", "Keys lost");
            // Notifications are reset each round, so the count check starts from exactly one.
            AppState.resetNotifications();
            NotificationUtil.showNotification(app, alert, 2);
            UILApplication.getInstance().setIntent(alert);
            UILApplication.getInstance().setDialogShow(true);
            UILApplication.getInstance().setNotifyId(2);
            // Precondition: the alert's notification is the only one posted.
            assertEquals(1, shadowOf(notifications).size());

            // Every screen gets the same mac, title and type extras, so screens that read them at
            // start have values.
            Intent open = new Intent(app, screen).putExtra("mac", "AA:BB:CC:DD:EE:01")
                    .putExtra("title", "Keys").putExtra("type", "1");
            Activity activity = Robolectric.buildActivity(screen, open).setup().get();
            // The screen's simple name labels the failure, so a broken screen can be told apart in
            // the loop.
            assertTrue(screen.getSimpleName(), reopened(activity, alert));
            assertEquals(screen.getSimpleName(), 0, shadowOf(notifications).size());
        }
    }

    private static boolean reopened(Activity activity, Intent alert) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // filterEquals compares action, data, type, class and categories but not extras, so
            // the from extra is checked separately to match the lost alert.
            if (next.filterEquals(alert) && "lost".equals(next.getStringExtra("from"))) return true;
        }
        return false;
    }
}
