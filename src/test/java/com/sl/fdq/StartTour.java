/*
 * Walks the app from launch to its main screen under Robolectric with native graphics, saving a
 * PNG of each screen along the way. The single test drives three welcome pages and their start
 * button, then the consent screen and its agree button, and finally the main screen. Robolectric
 * records each next activity's intent but does not launch it, so the test builds every activity
 * itself from that intent. `save` is called once per screen and idles the main looper before
 * drawing, so posted layout and drawing work has run before the capture.
 */
package com.sl.fdq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.PermissionInstructionActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher as a user would, through the welcome pages and the
 * consent screen into the main screen, and saves each screen as a PNG under target/screens/.
 * Run with `mvn test -Dtest=StartTour` (plain `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTour {
    @Test
    public void tour() throws Exception {
        // `setup()` takes the activity through create, start and resume and makes it visible, so
        // its views are attached before the first capture.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        save(welcome, "1-welcome");
        // The cast assumes the layout's root view, the first child of the content frame, is the
        // ViewPager. Any other root makes it throw.
        ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        // Passing `false` skips the smooth-scroll animation, so the page change is complete before
        // `save` draws.
        pager.setCurrentItem(1, false);
        save(welcome, "2-welcome");
        pager.setCurrentItem(2, false);
        save(welcome, "3-welcome");
        // `FragmentPagerAdapter` tags each page fragment as "android:switcher:<pager
        // id>:<position>", so position 2 is the third page. That page has a view only because the
        // pager was just moved to it.
        View start = welcome.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":2").getView().findViewById(R.id.btn_start);
        start.performClick();

        // The click only records the intent. This reads it back so the consent screen can be built
        // with the same extras.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Activity consent = Robolectric.buildActivity(PermissionInstructionActivity.class, next).setup().get();
        save(consent, "4-consent");
        // The permissions are granted on the shadow application before the agree click, so any
        // permission check made after the click reports them as granted.
        shadowOf(consent.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        consent.findViewById(R.id.btn_agree).performClick();

        next = shadowOf(consent).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        save(main, "5-main");
    }

    /**
     * Draws the whole decor view into a bitmap the same size as that view and writes it to
     * `target/screens/<name>.png` under the working directory. Under the 360 x 640 dp xhdpi
     * configuration (2x), the capture is at most 720 x 1280 pixels.
     */
    private static void save(Activity activity, String name) throws Exception {
        // Runs everything already posted to the main looper first, so pending layout passes and
        // page changes appear in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // `Bitmap.createBitmap` throws if the width or height is zero, so the decor view must
        // already be laid out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The return value of `mkdirs` is not checked. It returns false when the directory already
        // exists, which is the normal case from the second screen on.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screens/" + name + ".png");
    }
}
