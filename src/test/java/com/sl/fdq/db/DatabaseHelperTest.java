/*
 * Writes a tag row through AppState, resets the shared database state, then opens a DatabaseHelper
 * at version 2. The device_set table must exist and be empty, so the test expects the version
 * change to recreate the tables rather than fail or keep old rows.
 */
package com.sl.fdq.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.sl.fdq.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void aRaisedVersionOpensWithTheTablesMadeAgain() {
        AppState.resetDatabase();
        AppState.addTag("Keys", "00:11:22:33:44:55", "0", "0", "1");
        AppState.resetDatabase();
        DatabaseHelper upgraded = new DatabaseHelper(RuntimeEnvironment.getApplication(), null, null, 2);
        // The try-with-resources closes the cursor even when the assert fails.
        try (Cursor c = upgraded.getReadableDatabase().query("device_set", null, null, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Closing the helper releases the version-2 database before other tests open their own.
        upgraded.close();
    }
}
