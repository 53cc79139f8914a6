/*
 * Gathers all stored waves of one movement by reading the whole table once, keeping each row whose
 * name equals the given one exactly.
 */
package com.sonyericsson.extras.liveware.motionapi;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A named movement with the waves of all its rows in the SmartMotion Database.
 */
final class SmartMotionEvent {

    private final String name;
    private final List<float[][]> waves = new ArrayList<float[][]>();

    SmartMotionEvent(Context context, String name) {
        this.name = name;
        Cursor cursor = SmartMotionDB.getDatabase(context);
        // Rows are read only here, so samples stored after construction are not seen, and an
        // unknown name leaves the list empty.
        while (cursor.moveToNext()) {
            if (cursor.getString(0).equals(name))
                waves.add(SmartMotionDB.getWaveFromCursor(cursor));
        }
        cursor.close();
    }

    String getName() {
        return name;
    }

    List<float[][]> getWaves() {
        // This is the internal list itself, not a copy.
        return waves;
    }
}
