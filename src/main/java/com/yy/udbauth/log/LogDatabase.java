/*
 * Keeps the log queue in SQLite: table looog holds each record's text in dd and a counter in time,
 * getPendingRecords reads id and text back in insertion order, and deleteRecord removes one row by
 * id.
 */
package com.yy.udbauth.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the encrypted log records that could not be sent. The time column counts failed retries.
 */
public class LogDatabase extends SQLiteOpenHelper {
    static final String DB_NAME = "udbauth_log.db";
    static final int DB_VERSION = 1;

    /**
     * One queued row: id is the table key passed back to deleteRecord, content is the dd text.
     */
    public static class LogRecord {
        public int id;
        public String content;
    }

    public LogDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS looog (id INTEGER PRIMARY KEY AUTOINCREMENT, dd TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns every queued row, oldest first.
     */
    public List<LogRecord> getPendingRecords() {
        List<LogRecord> records = new ArrayList<LogRecord>();
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order; the time column is
        // not read here.
        Cursor cursor = getReadableDatabase().query("looog", new String[] {"id", "dd"}, null, null,
                null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                LogRecord rec = new LogRecord();
                rec.id = cursor.getInt(0);
                rec.content = cursor.getString(1);
                records.add(rec);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public void deleteRecord(int id) {
        // An id with no row deletes nothing and raises no error.
        getWritableDatabase().delete("looog", "id=?", new String[] {String.valueOf(id)});
    }
}
