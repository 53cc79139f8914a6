/*
 * Keeps one SQLite connection to a table of named movements and shares it, through a static field,
 * among all the static methods here. Every reader and writer goes through open(), so whichever
 * call comes first creates the database file and an empty table. The predefined movements appear
 * only when resetDatabase is called. Names are not unique, so one movement can have several rows,
 * one per stored sample, and deleteEvent removes them all. getWaveFromCursor turns the text
 * columns of the current row back into one float array per axis, in the order x, y, z.
 */
package com.sonyericsson.extras.liveware.motionapi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of named movements. A row holds the event name and its x, y and z values, each as
 * the text that java.util.Arrays.toString(float[]) gives.
 */
final class SmartMotionDB {

    private static final String DATABASE_NAME = "smartmotion.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EVENTS = "events";
    /**
     * getWaveFromCursor reads axis i from column i + 1, so name must stay at index 0 and x, y and
     * z at indexes 1 to 3.
     */
    private static final String[] COLUMNS = { "name", "x", "y", "z" };

    /** Predefined movements: name, x values, y values, z values */
    private static final String[][] PREDEFINED_EVENTS = {
            { "applause",
                    "[0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0, 0.0, 6.0, 0.0, -6.0]",
                    "[1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0, 1.5, 0.0, -1.5, 0.0]",
                    "[9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8, 9.8, 8.8]" },
            { "grouphand",
                    "[0.0, 0.3, 0.6, 0.9, 1.2, 1.4, 1.6, 1.8, 1.9, 2.0, 2.0, 2.0, 1.9, 1.7, 1.5, 1.3, 1.1, 0.8, 0.5, 0.2, -0.2, -0.5, -0.8, -1.1, -1.3, -1.5, -1.7, -1.9, -2.0, -2.0, -2.0, -1.9, -1.8, -1.6, -1.4, -1.2, -0.9, -0.6, -0.3, 0.0]",
                    "[0.0, 0.7, 1.4, 2.2, 2.9, 3.5, 4.2, 4.8, 5.4, 6.0, 6.5, 7.0, 7.4, 7.8, 8.1, 8.4, 8.6, 8.8, 8.9, 9.0, 9.0, 8.9, 8.8, 8.6, 8.4, 8.1, 7.8, 7.4, 7.0, 6.5, 6.0, 5.4, 4.8, 4.2, 3.5, 2.9, 2.2, 1.4, 0.7, 0.0]",
                    "[9.8, 9.1, 8.4, 7.6, 6.9, 6.3, 5.6, 5.0, 4.4, 3.8, 3.3, 2.8, 2.4, 2.0, 1.7, 1.4, 1.2, 1.0, 0.9, 0.8, 0.8, 0.9, 1.0, 1.2, 1.4, 1.7, 2.0, 2.4, 2.8, 3.3, 3.8, 4.4, 5.0, 5.6, 6.3, 6.9, 7.6, 8.4, 9.1, 9.8]" },
            { "handshake",
                    "[0.0, 1.5, 2.6, 3.0, 2.6, 1.5, 0.0, -1.5, -2.6, -3.0, -2.6, -1.5, 0.0, 1.5, 2.6, 3.0, 2.6, 1.5, 0.0, -1.5, -2.6, -3.0, -2.6, -1.5, 0.0, 1.5, 2.6, 3.0, 2.6, 1.5, 0.0, -1.5, -2.6, -3.0, -2.6, -1.5, 0.0, 1.5, 2.6, 3.0, 2.6, 1.5, 0.0, -1.5, -2.6, -3.0, -2.6, -1.5]",
                    "[-4.0, -3.5, -2.0, 0.0, 2.0, 3.5, 4.0, 3.5, 2.0, 0.0, -2.0, -3.5, -4.0, -3.5, -2.0, 0.0, 2.0, 3.5, 4.0, 3.5, 2.0, 0.0, -2.0, -3.5, -4.0, -3.5, -2.0, 0.0, 2.0, 3.5, 4.0, 3.5, 2.0, 0.0, -2.0, -3.5, -4.0, -3.5, -2.0, 0.0, 2.0, 3.5, 4.0, 3.5, 2.0, 0.0, -2.0, -3.5]",
                    "[9.8, 12.3, 14.1, 14.8, 14.1, 12.3, 9.8, 7.3, 5.5, 4.8, 5.5, 7.3, 9.8, 12.3, 14.1, 14.8, 14.1, 12.3, 9.8, 7.3, 5.5, 4.8, 5.5, 7.3, 9.8, 12.3, 14.1, 14.8, 14.1, 12.3, 9.8, 7.3, 5.5, 4.8, 5.5, 7.3, 9.8, 12.3, 14.1, 14.8, 14.1, 12.3, 9.8, 7.3, 5.5, 4.8, 5.5, 7.3]" }
    };

    /**
     * Shared by every caller in the process and read or replaced only inside the two synchronized
     * methods; null means the next call to open() builds it again.
     */
    private static SQLiteDatabase database;

    private SmartMotionDB() {}

    /**
     * A missing or closed connection is opened again, so callers may use this after closeDatabase.
     * The helper gets the application context, so the short-lived context a caller passes in is
     * not the one the helper keeps.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        if (database == null || !database.isOpen()) {
            database = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // There is no key or unique constraint, so inserting a name that already
                    // exists adds another sample of that movement instead of replacing it.
                    db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (name TEXT NOT NULL, x TEXT NOT NULL, y TEXT NOT NULL, z TEXT NOT NULL)");
                }

                // Left empty: while DATABASE_VERSION stays 1 this is never called, and raising the
                // version alone keeps the old table unchanged.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return database;
    }

    /**
     * @return Cursor over every row, columns 0 name, 1 x, 2 y, 3 z (to be closed by the caller)
     */
    static Cursor getDatabase(Context context) {
        // No selection and no ORDER BY, so every row comes back in whatever order SQLite returns
        // them, and callers filter by name themselves.
        return open(context).query(TABLE_EVENTS, COLUMNS, null, null, null, null, null);
    }

    /**
     * @return the current row's x, y and z text turned back into a 3-axis wave
     */
    static float[][] getWaveFromCursor(Cursor cursor) {
        // One array per axis. Axis i is read from column i + 1, so MAX_LINES can be at most the
        // three value columns. The cursor must already be positioned on a row.
        float[][] wave = new float[SmartMotion.MAX_LINES][];
        for (int i = 0; i < SmartMotion.MAX_LINES; i++) {
            String values = cursor.getString(i + 1);
            // Drops the brackets that Arrays.toString adds. For example, "[1.5, 0.0]" becomes
            // "1.5, 0.0" and then splits into "1.5" and " 0.0", which trim and parse to 1.5 and
            // 0.0.
            values = values.substring(1, values.length() - 1).trim();
            // A stored empty array "[]" leaves an empty string, and splitting that would give one
            // empty item that parseFloat rejects, so it becomes zero items instead.
            String[] items = values.isEmpty() ? new String[0] : values.split(",");
            wave[i] = new float[items.length];
            for (int j = 0; j < items.length; j++)
                wave[i][j] = Float.parseFloat(items[j].trim());
        }
        return wave;
    }

    /**
     * The strings are stored exactly as given and are not checked, so text that is not in the
     * Arrays.toString form only fails later, when getWaveFromCursor parses it.
     */
    static void insertEvent(Context context, String name, String x, String y, String z) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], name);
        values.put(COLUMNS[1], x);
        values.put(COLUMNS[2], y);
        values.put(COLUMNS[3], z);
        open(context).insert(TABLE_EVENTS, null, values);
    }

    /**
     * Removes every sample stored under that exact name. A name with no rows changes nothing.
     */
    static void deleteEvent(Context context, String name) {
        open(context).delete(TABLE_EVENTS, "name = ?", new String[] { name });
    }

    /**
     * Leaves the table empty, without the predefined movements; only resetDatabase puts them back.
     */
    static void clearDatabase(Context context) {
        open(context).delete(TABLE_EVENTS, null, null);
    }

    /**
     * Deletes every row and loads the predefined movements again.
     */
    static void resetDatabase(Context context) {
        // The clear and each insert run as separate statements with no transaction, so a failure
        // partway through leaves only the movements inserted before it.
        clearDatabase(context);
        for (String[] event : PREDEFINED_EVENTS)
            insertEvent(context, event[0], event[1], event[2], event[3]);
    }

    /**
     * After this the next call to any method opens a fresh connection through open().
     */
    static synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
