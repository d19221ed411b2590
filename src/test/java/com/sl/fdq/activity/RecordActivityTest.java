/*
 * Tests RecordActivity, whose "listing" mode shows type 1 records and whose "lost" mode shows type
 * 0 records, newest first. setUp empties the database through AppState and adds the one tag Keys,
 * with an image. Records are inserted with addRecord, and open() idles the looper so the list has
 * loaded. Rows are checked by name, time and address, swipe-deleted with raw touch events, tapped
 * to return a result, and refreshed through the locationrefresh broadcast.
 */
package com.sl.fdq.activity;

import static com.sl.fdq.AppState.addRecord;
import static com.sl.fdq.AppState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.fdq.AppState;
import com.sl.fdq.db.DatabaseHelper;
import com.sl.fdq.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location and lost record lists. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private static final String TAG = "00:11:22:33:44:55";
    /**
     * No tag is added for this address, yet its record still lists with the name stored in the
     * record.
     */
    private static final String GONE_TAG = "66:77:88:99:AA:BB";
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        AppState.resetDatabase();
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Keys carries image_url keys.jpg, which the result of a tapped record passes back.
        AppState.addTag("Keys", TAG, "0", "1", "1", "image_url", "keys.jpg");
    }

    @Test
    public void listsRecordsNewestFirstAlsoOfRemovedTagsAndSwipeDeletes() {
        addRecord("Keys", TAG, "1", "2024-05-01 10:00:00", "22.1 114.1", "Old Road");
        addRecord("Keys", TAG, "1", "2024-05-02 09:00:00", "22.2 114.2", "New Road");
        addRecord("Keys", TAG, "0", "2024-05-03 09:00:00", "22.3 114.3", "Lost Road");
        addRecord("Keys", GONE_TAG, "1", "2024-05-04 09:00:00", "22.4 114.4", "Gone Road");
        // Only the three type 1 records list here; Lost Road is type 0 and belongs to the lost
        // list.
        RecordActivity activity = open("listing");

        assertEquals("Location records", ((TextView) activity.findViewById(R.id.record_title)).getText().toString());
        ListView list = activity.findViewById(R.id.lv_record);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are ordered by time descending, so the removed tag's later record comes first.
        assertRow(list.getChildAt(0), "Keys", "2024-05-04 09:00:00", "Gone Road");
        assertRow(list.getChildAt(1), "Keys", "2024-05-02 09:00:00", "New Road");
        assertRow(list.getChildAt(2), "Keys", "2024-05-01 10:00:00", "Old Road");

        // Swipe the first row left and tap its delete item.
        View row = list.getChildAt(0);
        float y = (row.getTop() + row.getBottom()) / 2f;
        // A leftward drag of 150 px in two moves, starting at x 300 on the row's middle, opens the
        // row's menu.
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 250, y);
        touch(list, MotionEvent.ACTION_MOVE, 150, y);
        touch(list, MotionEvent.ACTION_UP, 150, y);
        // Child 1 of the row is its menu, and child 0 of the menu is the delete item.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        menu.getChildAt(0).performClick();
        // Idling lets the delete and the list reload finish.
        idle();

        assertEquals(2, list.getAdapter().getCount());
        assertRow(list.getChildAt(0), "Keys", "2024-05-02 09:00:00", "New Road");
        // The delete removes the row from detail_record itself and leaves the other records alone.
        assertEquals(0, count("address = ?", "Gone Road"));
        assertEquals(1, count("address = ?", "New Road"));
    }

    @Test
    public void lostListWithoutLostRecordsShowsEmptyLayout() {
        addRecord("Keys", TAG, "1", "2024-05-04 09:00:00", "22.4 114.4", "Found Road");
        RecordActivity activity = open("lost");

        assertEquals("Lost records", ((TextView) activity.findViewById(R.id.record_title)).getText().toString());
        // Found Road is type 1, so the lost list has no rows: the empty layout shows and the list
        // is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_emt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lv_record).getVisibility());
    }

    @Test
    public void tapReturnsTheRecordAndStoresItForTheMap() {
        addRecord("Keys", TAG, "0", "2024-05-03 09:00:00", "22.3 114.3", "Lost Road");
        RecordActivity activity = open("lost");
        ListView list = activity.findViewById(R.id.lv_record);
        // Clicks position 0 with id 0, which reaches the list's item click listener.
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue(activity.isFinishing());
        // The result code is 100. The space-separated location "22.3 114.3" comes back split into
        // the latitude 22.3 and the longitude 114.3.
        assertEquals(100, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(22.3, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(114.3, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("Lost Road", result.getStringExtra("address"));
        assertEquals("keys.jpg", result.getStringExtra("image_url"));
        assertEquals("Keys", result.getStringExtra("name"));
        // The same values are also stored as strings in the flyjiang_microcontroller preferences.
        SharedPreferences share = activity.getSharedPreferences("flyjiang_microcontroller", Context.MODE_PRIVATE);
        assertEquals("22.3", share.getString("latitude", ""));
        assertEquals("114.3", share.getString("longitude", ""));
        assertEquals("Lost Road", share.getString("address", ""));
        assertEquals("Keys", share.getString("name", ""));
    }

    /** The records that the key press (type 1) and the lost alert (type 0) write show up in the open lists. */
    @Test
    public void keyPressAndLostAlertRecordsAreListedOnRefresh() {
        // Both screens are open before the records are written, so the rows must reach them
        // through the locationrefresh broadcast rather than the initial load.
        RecordActivity listing = open("listing");
        RecordActivity lost = open("lost");
        addRecord("Keys", TAG, "1", DateUtil.getCurrentDatatime(), "22.5 113.9", "Pressed Here");
        addRecord("Keys", TAG, "0", DateUtil.getCurrentDatatime(), "22.6 113.8", "Lost Here");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("locationrefresh"));
        idle();

        ListView pressed = listing.findViewById(R.id.lv_record);
        assertEquals(1, pressed.getAdapter().getCount());
        // The time is passed as null and skipped because it comes from the current clock.
        assertRow(pressed.getChildAt(0), "Keys", null, "Pressed Here");
        ListView alerted = lost.findViewById(R.id.lv_record);
        assertEquals(1, alerted.getAdapter().getCount());
        assertRow(alerted.getChildAt(0), "Keys", null, "Lost Here");
    }

    private static RecordActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra("type", type);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private int count(String where, String value) {
        // Counts matching rows through the helper's select; try-with-resources closes the cursor.
        try (Cursor cursor = db.select("detail_record", null, where, new String[]{value}, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void assertRow(View row, String name, String time, String address) {
        assertEquals(name, ((TextView) row.findViewById(R.id.record_name)).getText().toString());
        // A null time skips the time check.
        if (time != null) {
            assertEquals(time, ((TextView) row.findViewById(R.id.record_time)).getText().toString());
        }
        assertEquals(address, ((TextView) row.findViewById(R.id.record_address)).getText().toString());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both the current uptime, and recycle returns
        // the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
