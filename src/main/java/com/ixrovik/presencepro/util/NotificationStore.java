/*
 * Keeps each received alert's text, date and time as one row of a single SQLite table, which is
 * created on first open. Rows are added one at a time. They are removed singly, by message and
 * time, or all at once.
 */
package com.ixrovik.presencepro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The push alerts received, kept in a table notification(id, message, date, time).
 */
public class NotificationStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;

    public NotificationStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, date TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database for reading and writing, creating the table through onCreate on first
     * use.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public void addNotification(String message, String date, String time) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("date", date);
        values.put("time", time);
        getWritableDatabase().insert("notification", null, values);
    }

    /** Deletes one alert: its message and time (to the second) tell it from the others */
    public void deleteNotification(String message, String time) {
        // The subquery picks at most one id, so when two rows share the same message and time only
        // one of them is deleted.
        getWritableDatabase().delete("notification", "id = (SELECT id FROM notification WHERE message = ? AND time = ? LIMIT 1)",
                new String[] { message, time });
    }

    /**
     * With AUTOINCREMENT, ids are not reused after this; new rows continue from the highest id
     * ever given.
     */
    public void deleteAll() {
        getWritableDatabase().delete("notification", null, null);
    }
}
