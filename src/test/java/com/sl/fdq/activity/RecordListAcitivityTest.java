/*
 * Tests the recordings list. Files in the record folder under the external files directory are
 * listed newest first by modification time. They can be played, paused and switched through
 * MediaPlayer, stopped and refreshed by broadcasts, and deleted by swiping. recording() creates a
 * file, sets its time and registers media info for it with ShadowMediaPlayer. The create listener
 * in setUp collects every MediaPlayer the screen makes, in order. The helpers read rows of the
 * list field, which each test sets before using them.
 */
package com.sl.fdq.activity;

import static com.sl.fdq.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.fdq.AppState;
import com.sl.fdq.fragment.FragmentSetting;
import com.sl.fdq.utils.DateInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordListAcitivityTest {
    /**
     * Base modification time in milliseconds; the tests add whole minutes to it.
     */
    private static final long T0 = 1_600_000_000_000L;
    private Context app;
    private File dir;
    private final List<MediaPlayer> players = new ArrayList<>();
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.resetRecorder();
        dir = new File(app.getExternalFilesDir(null), "record"); // RecordUtil's folder
        // Players are appended as they are created, so index 0 is the first the screen makes and
        // index 1 the next.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void listsPlaysRefreshesAndDeletesRecordings() throws Exception {
        // With times a = T0, b = T0 + 2 min and c = T0 + 1 min, the expected order is b, c, a.
        File a = recording("a.m4a", T0);
        File b = recording("b.m4a", T0 + 120_000);
        File c = recording("c.m4a", T0 + 60_000);

        // Opened from the Settings tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        idle();
        main.getSupportFragmentManager().findFragmentByTag(FragmentSetting.class.getName())
                .getView().findViewById(R.id.layRecord).performClick();
        // The layRecord click started RecordListAcitivity, and that intent is reused to build the
        // screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        RecordListAcitivity activity = Robolectric.buildActivity(RecordListAcitivity.class, next).setup().get();
        list = activity.findViewById(R.id.list_data);
        idle();
        assertRows(b, c, a);

        // Play, pause, resume; playing another row stops the first.
        play(0);
        MediaPlayer first = players.get(0);
        assertTrue(first.isPlaying());
        assertEquals(DataSource.toDataSource(b.getPath()), shadowOf(first).getDataSource());
        // The playing row 0 shows ic_play_stop, and the other rows show ic_play_start.
        assertIcons(R.drawable.ic_play_stop, R.drawable.ic_play_start, R.drawable.ic_play_start);
        play(0);
        // A second tap on the same row pauses the same player instead of creating another.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(first).getState());
        assertIcons(R.drawable.ic_play_start, R.drawable.ic_play_start, R.drawable.ic_play_start);
        play(0);
        assertTrue(first.isPlaying());
        play(1);
        // Playing another row ends the first player and creates a second one for c.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = players.get(1);
        assertTrue(second.isPlaying());
        assertEquals(DataSource.toDataSource(c.getPath()), shadowOf(second).getDataSource());
        assertIcons(R.drawable.ic_play_start, R.drawable.ic_play_stop, R.drawable.ic_play_start);

        // The soundStop broadcast ends the current player and resets every icon.
        app.sendBroadcast(new Intent("soundStop"));
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertIcons(R.drawable.ic_play_start, R.drawable.ic_play_start, R.drawable.ic_play_start);

        File d = recording("d.m4a", T0 + 180_000);
        // d is newer than every other file, so after soundrefrash it heads the list.
        app.sendBroadcast(new Intent("soundrefrash"));
        idle();
        assertRows(d, b, c, a);

        // A left swipe on the second row shows its delete item; tapping it deletes that file.
        swipe(1);
        // After the swipe, child 1 of the row is the visible menu, and its child 0 is the delete
        // item.
        View menu = ((ViewGroup) list.getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ((ViewGroup) menu).getChildAt(0).performClick();
        idle();
        // The delete removes the file from disk, not only the row.
        assertFalse(b.exists());
        assertRows(d, c, a);
    }

    @Test
    public void manyRecordingsSharingTimesAreListedNewestFirst() throws Exception {
        // 32 files are created, and their times are then rewritten in listing order as T0, T0 + 1
        // min, T0 + 2 min in turn, so each time is shared by about ten files.
        for (int i = 0; i < 32; i++) {
            recording("r" + i + ".m4a", T0);
        }
        File[] listed = dir.listFiles(); // the order RecordUtil reads them in
        for (int i = 0; i < listed.length; i++) {
            listed[i].setLastModified(T0 + i % 3 * 60_000);
        }
        list = Robolectric.buildActivity(RecordListAcitivity.class).setup().get().findViewById(R.id.list_data);
        assertEquals(32, list.getAdapter().getCount());
        // With so many ties, only the ends are checked: the first item has the newest time, T0 +
        // 120000, and the last has the oldest, T0.
        assertEquals(T0 + 120_000, ((DateInfo) list.getAdapter().getItem(0)).getDate());
        assertEquals(T0, ((DateInfo) list.getAdapter().getItem(31)).getDate());
    }

    private File recording(String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return file;
    }

    private void assertRows(File... files) {
        // Each row's date text is expected to be the file's modification time in this pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(files.length, list.getAdapter().getCount());
        for (int i = 0; i < files.length; i++) {
            TextView date = list.getChildAt(i).findViewById(R.id.tvDate);
            assertEquals(format.format(files[i].lastModified()), date.getText().toString());
        }
    }

    private void assertIcons(int... icons) {
        for (int i = 0; i < icons.length; i++) {
            ImageView play = list.getChildAt(i).findViewById(R.id.imgPlay);
            // Compares the resource id the drawable was created from, since drawables are not
            // compared by content.
            assertEquals(icons[i], shadowOf(play.getDrawable()).getCreatedFromResId());
        }
    }

    private void play(int row) {
        list.getChildAt(row).findViewById(R.id.imgPlay).performClick();
        idle();
    }

    private void swipe(int row) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A leftward drag along the row's middle from x 300 to 150 in two moves, with events 10 ms
        // apart, ending in ACTION_UP.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, y, 0));
        idle();
    }
}
