/*
 * Checks LogDatabase's queue order and single-row delete on Robolectric's SQLite, filling the
 * table directly rather than through LogManager.
 */
package com.yy.udbauth.log;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {
    @Test
    public void pendingRecordsComeOldestFirstAndDeleteRemovesOnlyItsRow() {
        LogDatabase db = new LogDatabase(RuntimeEnvironment.getApplication());
        // Rows go in as A1, B2, C3 with time 0, so their ids rise in that order.
        for (String dd : new String[] {"A1", "B2", "C3"}) {
            ContentValues values = new ContentValues();
            values.put("dd", dd);
            values.put("time", 0);
            db.getWritableDatabase().insert("looog", null, values);
        }

        List<LogDatabase.LogRecord> records = db.getPendingRecords();
        assertEquals("A1", records.get(0).content);
        assertEquals("C3", records.get(2).content);

        // Deleting the middle row must leave its neighbours in their original order.
        db.deleteRecord(records.get(1).id);
        records = db.getPendingRecords();
        assertEquals(2, records.size());
        assertEquals("A1", records.get(0).content);
        assertEquals("C3", records.get(1).content);
    }
}
