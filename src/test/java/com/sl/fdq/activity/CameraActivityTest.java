/*
 * Checks the camera screen and its settings screen, both reached from the home tab as a user
 * would. `setUp` grants the camera and stores a 3-photo, 2-second burst. `openCamera` then opens
 * MainActivity, taps take-picture, builds CameraActivity from the recorded intent and fires
 * `surfaceCreated`, which starts the preview. Photos are counted in the app's external Pictures
 * folder while the main looper's clock is advanced. The settings test reuses the one recorded
 * settings intent for two screens, one confirmed and one cancelled.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sl.fdq.fragment.FragmentHomepage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Context app;
    private SharedPreferences share;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Camera permission is granted before any screen opens, so the activity can open the
        // camera as soon as it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        share = app.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        // `commit()` writes synchronously, so the activity reads a burst of 3 photos spaced 2 s
        // apart.
        share.edit().putInt("picture_number", 3).putInt("interval_time", 2).commit();
    }

    @Test
    public void takesBurstsFromTheShutterAndTheTagKey() {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity activity = controller.get();
        // `camera` is a private field, read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        SurfaceView surface = activity.findViewById(R.id.camera_surface);
        // The preview is attached to the screen's own surface holder, the one whose callbacks
        // `openCamera` fired.
        assertSame(surface.getHolder(), shadowOf(camera).getPreviewDisplay());
        // While the camera is open, `page` is 2 and `is_camera` is true. Destroying the screen
        // resets them to 1 and false.
        assertEquals(2, share.getInt("page", 0));
        assertTrue(share.getBoolean("is_camera", false));

        // Three photos, two seconds apart.
        activity.findViewById(R.id.camera_shutter).performClick();
        // The first photo is taken on the click itself. The rest follow at the interval: 1 at 0 s,
        // 2 at 2 s, 3 at 4 s.
        assertEquals(1, photos(activity).length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, photos(activity).length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, photos(activity).length);
        // Ten more seconds add nothing, which shows the burst stops at `picture_number`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, photos(activity).length);

        // A key press on a connected tag (UartService's broadcast) takes another burst.
        app.sendBroadcast(new Intent("photo.or.location"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The broadcast starts a second burst of 3, so 10 s later there are 3 + 3 = 6 files.
        assertEquals(6, photos(activity).length);
        for (File photo : photos(activity)) {
            assertTrue(photo.getName().endsWith(".jpg"));
        }

        activity.findViewById(R.id.camera_setting).performClick();
        assertEquals(CameraSetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Destroying the screen must release the camera and undo the two preference flags set on
        // opening.
        controller.pause().stop().destroy();
        assertEquals(1, share.getInt("page", 0));
        assertFalse(share.getBoolean("is_camera", true));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void settingsShowAndEditCountAndInterval() {
        CameraActivity camera = openCamera().get();
        camera.findViewById(R.id.camera_setting).performClick();
        Intent settings = shadowOf(camera).getNextStartedActivity();

        // The count is shown 1-based on a 0-based bar; OK saves the dragged values.
        CameraSetActivity set = Robolectric.buildActivity(CameraSetActivity.class, settings).setup().get();
        SeekBar count = set.findViewById(R.id.seek_bar_conti);
        SeekBar interval = set.findViewById(R.id.seek_bar_interval);
        // Progress 2 is shown as "3": the count bar is 0-based and displayed 1-based. The interval
        // bar's progress equals its seconds.
        assertEquals(2, count.getProgress());
        assertEquals(2, interval.getProgress());
        assertEquals("Photos per shot: 3", text(set, R.id.camera_dialog_conti_title));
        assertEquals("Interval: 2 s", text(set, R.id.camera_dialog_interval_title));
        // Dragging to the bar's right edge selects its last value, shown and saved as 10. Dragging
        // the interval bar to 0 saves 0 seconds.
        drag(count, count.getWidth());
        drag(interval, 0);
        assertEquals("Photos per shot: 10", text(set, R.id.camera_dialog_conti_title));
        set.findViewById(R.id.camera_dialog_ok).performClick();
        assertTrue(set.isFinishing());
        assertEquals(10, share.getInt("picture_number", 0));
        assertEquals(0, share.getInt("interval_time", -1));

        // Cancel keeps the saved values.
        set = Robolectric.buildActivity(CameraSetActivity.class, settings).setup().get();
        drag(set.findViewById(R.id.seek_bar_conti), 0);
        // The id is used as it stands in the layout. Cancel finishes the screen without saving the
        // dragged 1.
        set.findViewById(R.id.camera_dialog_cancle).performClick();
        assertTrue(set.isFinishing());
        assertEquals(10, share.getInt("picture_number", 0));
    }

    /** Opens the camera from the home tab's take-picture button, with the preview surface created. */
    private ActivityController<CameraActivity> openCamera() {
        // Idling after `setup` lets the home fragment finish attaching, so it can be found by its
        // tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The home fragment is tagged with its class name.
        main.getSupportFragmentManager().findFragmentByTag(FragmentHomepage.class.getName())
                .getView().findViewById(R.id.btn_takepic).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        SurfaceView surface = controller.get().findViewById(R.id.camera_surface);
        // Robolectric never creates a real surface, so the test calls every registered callback's
        // `surfaceCreated`. Without this call, the preview asserted in the tests does not start.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    private static File[] photos(CameraActivity activity) {
        // The photos are the files in the app-specific external Pictures directory.
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
    }

    private static String text(CameraSetActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A touch on the bar at x, as a user's drag ends there. */
    private static void drag(View bar, float x) {
        // Both events share the same down time and the up event comes 10 ms later, so the bar sees
        // one short touch ending at `x`.
        long t = SystemClock.uptimeMillis();
        // The vertical middle keeps the touch inside the bar's bounds whatever its height.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
