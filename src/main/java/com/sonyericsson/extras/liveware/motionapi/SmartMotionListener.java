package com.sonyericsson.extras.liveware.motionapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorEvent;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorEventListener;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorException;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * SmartMotionListener abstract object.
 */
public abstract class SmartMotionListener implements AccessorySensorEventListener {

    /** Current state of operation */
    private int state = 0;

    // /////////////////////////////////////////////////////////
    // State constants
    /** 0 - SLEEPING */
    public static final int STATE_SLEEPING = 0;

    /** 1 - DETECTING */
    public static final int STATE_DETECTING = 1;

    /** 2 - CAPTURING */
    public static final int STATE_CAPTURING = 2;

    // ///////////////////////////////////////////////////////////
    // SmartMotion return values
    /** Event stored successfully */
    public static final int STORE_OK = 0;

    /** Event is similar to an existing event in the Database */
    public static final int STORE_SIMILAR_TO_ANOTHER_EVENT = 1;

    /** Event is different from previous event of the same name */
    public static final int STORE_DIFFERENT_FROM_PREVIOUS_EVENT = 2;

    // ///////////////////////////////////////////////////////////
    // SmartMotion threshold settings
    /** Minimum eligible similarity to be returned as SmartMotionEvent */
    private static float MATCH_LIMIT = 0.5f;

    /** Maximum match limit can be set. */
    private static float MAX_MATCH_LIMIT = 1.0f;

    /** Minimum match limit can be set. */
    private static float MIN_MATCH_LIMIT = 0.0f;

    /** Relative size tolerance used when comparing with previous movements of the same name during storing */
    private static final float STORE_TOLERANCE_SIZE = 0.3f;

    /**
     * Similarity to a previous movement of the same name below this threshold marks the new movement<br>
     * as different from the previous event during movement storing
     */
    private static final float STORE_MIN_SIMILARITY = 0.5f;

    /** Similarity to an event of another name above this value marks the new movement<br> as similar to another event during movement storing */
    private static final float STORE_MAX_DIFFERENCE = 0.5f;

    /** Allowable limit from the initial value to be considered as idle during capturing */
    private static final float CAPTURE_IDLE_VALUE = 0.5f;

    // ///////////////////////////////////////////////////////////
    // SmartMotion algorithms variables
    /**
     * Length of idle movement can be detected after an event finish
     */
    private static final int CAPTURE_IDLE_SIZE = 8;

    /** SmartMotionEvent List for SmartMotion detection */
    private List<SmartMotionEvent> smartMotionEvents = Collections.synchronizedList(new ArrayList<SmartMotionEvent>());

    /** Variables used for capture (wave, step) and detect (waveA, waveB) stages */
    private float wave[][];
    private int step;
    private float waveA[][];
    private int stepA;
    private float waveB[][];
    private int stepB;

    /** Exclusive variables used for capture stage */
    private boolean isCaptureIdle;
    private int captureIdleSize;

    /** Handler variables */
    private Context context;
    private AccessorySensor mSensor;
    private boolean isSensorOn = false;
    public final String CLASS = this.getClass().getSimpleName();

    // ///////////////////////////////////////
    // Constructor
    /**
     * Constructor
     * @param context context can be either Android Context or 'this' from extension service.
     * @param hostAppPackageName HostApplication package name
     */
    public SmartMotionListener(Context context, String hostAppPackageName) {
        this.context = context;

        // Determine whether to reset the SmartMotion Database
        final String PREF_KEY_ADD_DEFAULT_EVENTS = "ADD_DEFAULT_EVENTS";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so only the first construction on a device resets the
        // database. After that it is stored as false and the database is kept.
        if (sharedPreferences.getBoolean(PREF_KEY_ADD_DEFAULT_EVENTS, true)) {
            resetSmartMotionDatabase();
            sharedPreferences.edit().putBoolean(PREF_KEY_ADD_DEFAULT_EVENTS, false).apply();
        }

        // initialize Accelerometer
        mSensor = new AccessorySensorManager(context, hostAppPackageName).getSensor("Accelerometer");
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Resources methods
    /**
     * Returns a list of movement names that exists in the Database.
     * @return String[] array of movement names
     */
    public final String[] getSmartMotionDatabaseNames() {
        StringBuffer buffer = new StringBuffer();
        Cursor cursor = getSmartMotionDatabaseCursor();
        while (cursor.moveToNext()) {
            if (("," + buffer).indexOf("," + cursor.getString(0) + ",") == -1) {
                buffer.append(cursor.getString(0) + ",");
            }
        }
        cursor.close();
        return buffer.toString().split(",");
    }

    /**
     * Access to SmartMotion Database using SQLite cursor.
     * Use cursor.getString(indexColumn) as String or use helper method getSmartMotionDatabaseWave(cursor) to get wave.
     *
     * Indexes:
     * 0 - event name<br>
     * 1 - x values<br>
     * 2 - y values<br>
     * 3 - z values
     *
     * (!IMPORTANT: Cursor must be closed by the user after completion)<br>
     * @return Cursor object
     */
    public final Cursor getSmartMotionDatabaseCursor() {
        return SmartMotionDB.getDatabase(context);
    }

    /**
     * Conversion of String values from Cursor to float[][] wave.
     * @param cursor
     * @return float[][] wave
     */
    public final float[][] getSmartMotionDatabaseWave(Cursor cursor) {
        return SmartMotionDB.getWaveFromCursor(cursor);
    }

    /**
     * Reload all predefined movements and delete movements that has been added.
     */
    public final void resetSmartMotionDatabase() {
        SmartMotionDB.resetDatabase(context);
    }


    /**
     * Clear all movements in the Database without reloading predefined movements.
     */
    public final void clearSmartMotionDatabase() {
        SmartMotionDB.clearDatabase(context);
    }

    /**
     * Store movements into SmartMotion Database.
     * @param eventName Event name to be associated with this movement.
     * @param wave Wave of movement (3-axis float[][])
     * @param checkPreviousDifferent Movement stored cannot be similar to existing events with other names.
     * @param checkPreviousSimilar Movement stored must not differ from previous events with same name.
     * @return SmartMotionListener.STORE_OK if the movement was stored, otherwise<br>
     *         SmartMotionListener.STORE_SIMILAR_TO_ANOTHER_EVENT<br>
     *         SmartMotionListener.STORE_DIFFERENT_FROM_PREVIOUS_EVENT
     */
    public int storeSmartMotionEventIntoDatabase(String eventName, float[][] wave, boolean checkPreviousDifferent, boolean checkPreviousSimilar) {
        boolean differentFromPrevEvents = false;
        boolean similarToAnotherEvents = false;


        if (checkPreviousDifferent || checkPreviousSimilar) {
            Cursor cursor = getSmartMotionDatabaseCursor();
            while (cursor.moveToNext()) {
                // The loop stops early only once both flags are set, since neither can be cleared
                // again.
                if (similarToAnotherEvents && differentFromPrevEvents) {
                    break;
                }

                // Fill in EventWaveName
                String dbEventName = cursor.getString(0);
                // Fill in databaseEventWave
                float[][] databaseEventWave = getSmartMotionDatabaseWave(cursor);

                // Compare between EventWaves
                float similarityLevel = SmartMotion.Compare(wave, databaseEventWave);

                // A same-name entry is checked as a previous event only when checkPreviousSimilar
                // is set, and is never tested as another event.
                if (dbEventName.equals(eventName) && checkPreviousSimilar) {
                    float deviationSizeSimilarity = Math.abs(wave[0].length - databaseEventWave[0].length);
                    // Integer division: lengths 40 and 45 give an average of 42, not 42.5.
                    float averageSize = (wave[0].length + databaseEventWave[0].length) / 2;

                    if (averageSize * STORE_TOLERANCE_SIZE < deviationSizeSimilarity || similarityLevel < STORE_MIN_SIMILARITY) {
                        differentFromPrevEvents = true;
                    }
                } else if (!dbEventName.equals(eventName)) {
                    // Check whether new movement stored is similar to any of the existing events
                    if (checkPreviousDifferent) {
                        if (similarityLevel > STORE_MAX_DIFFERENCE) {
                            similarToAnotherEvents = true;
                        }
                    }
                }
            }
            cursor.close();
        }

        // Different-from-previous takes precedence when both checks fail.
        if (differentFromPrevEvents) {
            return STORE_DIFFERENT_FROM_PREVIOUS_EVENT;
        } else if (similarToAnotherEvents) {
            return STORE_SIMILAR_TO_ANOTHER_EVENT;
        } else {
            // Write event into event database
            SmartMotionDB.insertEvent(context, eventName, Arrays.toString(wave[0]), Arrays.toString(wave[1]), Arrays.toString(wave[2]));

            // Reload name in case the movement was added into smartMotionEvents list
            for (SmartMotionEvent e : smartMotionEvents) {
                if (e.getName().equals(eventName)) {
                    addSmartMotionEventDetectList(eventName);
                    break;
                }
            }
        }
        return STORE_OK;
    }

    /**
     * Delete movement from SmartMotion Database.
     * @param eventName event to be excluded from Database.
     */
    public final void excludeSmartMotionEventFromDatabase(String eventName) {
        SmartMotionDB.deleteEvent(context, eventName);
    }


    /**
     * Add movement into SmartMotionEventList for detection.
     * Movements that exists in the SmartMotionEventList will be detected when movament is detected.
     * @param eventName Event name that exists in Database.
     */
    public final void addSmartMotionEventDetectList(String eventName) {
        // Removing first keeps at most one entry per name, and picks up waves added to the
        // database since the last load.
        removeSmartMotionEventDetectList(eventName);
        SmartMotionEvent event = new SmartMotionEvent(context, eventName);
        // Names with no stored waves are not added. This keeps getWaves().get(0) valid in the
        // comparator.
        if (!event.getWaves().isEmpty()) {
            smartMotionEvents.add(event);
        }

        // Sort the event according to size (longest-first)
        Collections.sort(smartMotionEvents, new Comparator<SmartMotionEvent>() {
            @Override
            public int compare(SmartMotionEvent lhs, SmartMotionEvent rhs) {
                if (lhs.getWaves().get(0)[0].length < rhs.getWaves().get(0)[0].length)
                    return 1;
                if (lhs.getWaves().get(0)[0].length > rhs.getWaves().get(0)[0].length)
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Returns a list of movement names that can be detected.
     * @return String[] array of movement names that can be detected.
     */
    public final String[] getSmartMotionEventDetectList() {
        // Splitting an empty buffer would give a one-element array, so an empty list returns a
        // zero-length array instead.
        if (smartMotionEvents.isEmpty())
            return new String[0];
        StringBuffer buffer = new StringBuffer();
        for (SmartMotionEvent e : smartMotionEvents) {
            buffer.append(e.getName() + ",");
        }
        return buffer.toString().split(",");
    }

    /**
     * Exclude event name from the SmartMotionEventList
     * @param eventName
     */
    public final void removeSmartMotionEventDetectList(String eventName) {
        synchronized (smartMotionEvents) {
            for (Iterator<SmartMotionEvent> i = smartMotionEvents.iterator(); i.hasNext();) {
                if (i.next().getName().equals(eventName)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Clear all movements from the SmartMotionEventList
     */
    public final void clearSmartMotionEventDetectList() {
        smartMotionEvents.clear();
    }

    /**
     * Set the minimum accuracy required for detection sensitivity
     * Less than 0.0f is set to 0.0f
     * More than 1.0f is set to 1.0f
     * @param threshold minimum similarity for a detection to be reported.
     */
    public final void setMatchLimit(float threshold) {
        // The value is clamped to the range 0.0 to 1.0, so out-of-range input never fails.
        if (threshold < MIN_MATCH_LIMIT)
            MATCH_LIMIT = MIN_MATCH_LIMIT;
        else if (threshold > MAX_MATCH_LIMIT)
            MATCH_LIMIT = MAX_MATCH_LIMIT;
        else
            MATCH_LIMIT = threshold;
    }

    /**
     * Set the tolerance size difference between the 2 movements to be compared.
     * @param tolerance tolerance size
     */
    public final void setToleranceSizes(float tolerance) {
        SmartMotion.setToleranceSizes(tolerance);
    }

    /**
     * Set the tolerance value difference between the 2 movements to be compared.
     * @param tolerance tolerance size
     */
    public final void setToleranceValues(float tolerance) {
        SmartMotion.setToleranceValues(tolerance);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Algorithm use methods
    public boolean startDetecting() {
        boolean sensorSuccess = startSensor();
        if (sensorSuccess) {
            Log.d("SmartMotion", CLASS + ": start detecting (waiting for events).");
            state = STATE_DETECTING;

            // New arrays on each start discard any partly filled windows from an earlier run.
            waveA = new float[SmartMotion.MAX_LINES][SmartMotion.MAX_POINTS];
            waveB = new float[SmartMotion.MAX_LINES][SmartMotion.MAX_POINTS];
            stepA = 0;
            // Start B half a window ahead of A so that one of the two 64-sample windows completes
            // every 32 samples. The first B window fires after only 32 samples, with columns 0 to
            // 31 still zero.
            stepB = 32; // half-window offset
        } else {
            Log.d("SmartMotion", CLASS + ": detecting not started (failed to register listener).");
        }
        return sensorSuccess;
    }

    public boolean startCapturing() {
        boolean sensorSuccess = startSensor();
        if (sensorSuccess) {
            Log.d("SmartMotion", CLASS + ": start capturing (waiting for movements).");
            state = STATE_CAPTURING;

            // The capture buffer is reset, so each capture starts by taking a new baseline sample.
            wave = new float[SmartMotion.MAX_LINES][SmartMotion.MAX_POINTS];
            step = 0;
            isCaptureIdle = true;
            captureIdleSize = 0;
        } else {
            Log.d("SmartMotion", CLASS + ": capturing not started (failed to register listener).");
        }
        return sensorSuccess;
    }

    /**
     * Starts the Sensor. Does nothing if isSensorOn is already true
     * @return true: Successfully registered or Already registered, false: failed to register listener.
     */
    public boolean startSensor() {
        // Already registered counts as success, and the listener is not registered a second time.
        if (!isSensorOn) {
            try {
                mSensor.registerFixedRateListener(this, 1);
                isSensorOn = true;
            } catch (AccessorySensorException e) {
                Toast.makeText(context, "SmartMotionAPI: Failed to register listener", Toast.LENGTH_LONG).show();
                Log.d("SmartMotion", CLASS + ": failed to register listener", e);
            }
        }
        return isSensorOn;
    }

    /**
     * The call of this method will unregister all registered event listeners.
     */
    public void stop() {
        mSensor.unregisterListener();
        // Cleared so that a later startSensor() registers the listener again.
        isSensorOn = false;

        // handle captured event when stop() is called
        if (state == STATE_CAPTURING) {
            float[][] captured;
            // Trim to the columns actually filled. If stop() is called before any movement, the
            // result has 0 or 1 column (only the baseline).
            if (step < SmartMotion.MAX_POINTS) {
                captured = new float[SmartMotion.MAX_LINES][step];
                for (int i = 0; i < SmartMotion.MAX_LINES; i++) {
                    System.arraycopy(wave[i], 0, captured[i], 0, step);
                }
            } else {
                captured = wave;
            }

            // The callback runs before state is reset, so getState() still reports capturing
            // inside it.
            onSmartMotionCaptured(captured);
        }

        // close database
        SmartMotionDB.closeDatabase();
        state = STATE_SLEEPING;
    }

    /**
     * Returns the current state of detection/capture process
     * @return current state
     */
    public final int getState() {
        return state;
    }

    // //////////////////////////////////////////////////////////
    // Callback methods
    /**
     * Callback method to receive Sensor Events in real-time
     */
    @Override
    public void onSensorEvent(AccessorySensorEvent event) {
        float[] sensorValues = event.getSensorValues();
        if (state == STATE_SLEEPING) {
            return;
        } else if (state == STATE_DETECTING) {
            for (int i = 0; i < SmartMotion.MAX_LINES; i++) {
                // Every sample goes into both windows at their own positions, so consecutive
                // compared windows overlap by 32 samples.
                waveA[i][stepA] = waveB[i][stepB] = sensorValues[i];
            }
            // increase waveStep for waveA and waveB
            stepA++;
            stepB++;

            // reset waveStep for respective waves when event finish
            if (stepA == SmartMotion.MAX_POINTS) {
                stepA = 0;
                detectSmartMotionEvent(waveA);
            }
            if (stepB == SmartMotion.MAX_POINTS) {
                stepB = 0;
                detectSmartMotionEvent(waveB);
            }
            return;
        } else { // capturing state

            // Below methods decide when does capture begins and ends
            if (isCaptureIdle) {
                // The first captured sample is the baseline. Movement counts as started only when
                // all three axes differ from it by more than CAPTURE_IDLE_VALUE.
                if (step == 0) {
                    for (int i = 0; i < SmartMotion.MAX_LINES; i++)
                        wave[i][step] = sensorValues[i];
                    step++;
                    return;
                }
                // Check if all axis(es) is/are moving
                if (!(Math.abs(wave[0][0] - sensorValues[0]) > CAPTURE_IDLE_VALUE && Math.abs(wave[1][0] - sensorValues[1]) > CAPTURE_IDLE_VALUE && Math
                        .abs(wave[2][0] - sensorValues[2]) > CAPTURE_IDLE_VALUE)) {
                    return;
                }
                for (int i = 0; i < SmartMotion.MAX_LINES; i++)
                    wave[i][step] = sensorValues[i];
                step++;
                isCaptureIdle = false;
                // Fires once per capture, at the sample where movement starts, and reports
                // "unknown" because no event has been matched yet.
                onSmartMotionDetected("unknown"); // callback
                Log.d("SmartMotion", CLASS + ": start capturing (movement detected).");
            } else { // movement is being captured
                // capture CAPTURE_IDLE_SIZE number of sensor value
                if (Math.abs(wave[0][step - 1] - sensorValues[0]) < CAPTURE_IDLE_VALUE && Math.abs(wave[1][step - 1] - sensorValues[1]) < CAPTURE_IDLE_VALUE
                        && Math.abs(wave[2][step - 1] - sensorValues[2]) < CAPTURE_IDLE_VALUE)
                    captureIdleSize++;
                else
                    captureIdleSize = 0;
                // Idle samples 1 to 7 have already been stored and the 8th is not. Moving step
                // back by 7 drops them. For example, step 20 becomes 13.
                if (captureIdleSize == CAPTURE_IDLE_SIZE) {
                    step -= CAPTURE_IDLE_SIZE - 1;
                    Log.d("SmartMotion", CLASS + ": stop capturing (CAPTURE_IDLE_SIZE step reached).");
                    stop();
                } else {
                    for (int i = 0; i < SmartMotion.MAX_LINES; i++)
                        wave[i][step] = sensorValues[i];
                    step++;

                    // The buffer holds 64 columns, so capture ends when it is full and stop()
                    // passes the array on without trimming it.
                    if (step == SmartMotion.MAX_POINTS) {
                        Log.d("SmartMotion", CLASS + ": stop capturing (MAX_POINTS step reached).");
                        stop();
                    }
                }
            }
            return;
        }
    }

    /**
     * Callback method when the most similar SmartMotionEvent is detected.<br>
     * (The detected wave must also meet the match limit to be returned)
     * @param smartMotionDetected name of the detected event, or "unknown" when a movement starts during capturing
     */
    protected abstract void onSmartMotionDetected(String smartMotionDetected);

    /**
     * Callback method when movement capture stops.
     * @param smartMotionCaptured    captured wave (3-axis float[][])
     */
    protected abstract void onSmartMotionCaptured(float[][] smartMotionCaptured);

    // //////////////////////////////////////////////////////////
    // Recognition methods
    /**
     * Compares the detected wave with all SmartMotionEvents in the detect list on a background thread.<br>
     * Calls onSmartMotionDetected with the most similar event name if it meets the match limit.
     * @param waveDetected    detected wave (3-axis float[][])
     */
    private void detectSmartMotionEvent(float[][] waveDetected) {
        // Taken before the copy and the thread start, so the logged time includes both.
        final long startTime = System.currentTimeMillis();

        // Create deep clone of the float[][] for the thread to work on
        final float[][] waveToCompare = new float[SmartMotion.MAX_LINES][SmartMotion.MAX_POINTS];
        for (int i = 0; i < SmartMotion.MAX_LINES; i++) {
            System.arraycopy(waveDetected[i], 0, waveToCompare[i], 0, SmartMotion.MAX_POINTS);
        }
        // and a copy of the detect list, which may change while the thread runs on it
        final List<SmartMotionEvent> events = new ArrayList<SmartMotionEvent>(smartMotionEvents);

        // thread for background recognition
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Determine movement name and similarity
                int selectedIndex = 0;
                int movementsSize = events.size();
                if (movementsSize == 0)
                    return;
                float[] result = new float[movementsSize];
                for (int i = 0; i < movementsSize; i++) {
                    // Starting at 0 means an event whose waves all compare at 0 or below scores 0.
                    float mostSimilar = 0;
                    List<float[][]> allWaves = events.get(i).getWaves();
                    for (float[][] wave : allWaves) {
                        float currentEquality = SmartMotion.Compare(waveToCompare, wave);
                        if (currentEquality > mostSimilar)
                            mostSimilar = currentEquality;
                    }
                    // These names match regardless of case.
                    boolean predefinedEvents = events.get(i).getName().equalsIgnoreCase("applause")
                            || events.get(i).getName()
                                    .equalsIgnoreCase("grouphand")
                            || events.get(i).getName()
                                    .equalsIgnoreCase("handshake");
                    // Events not named applause, grouphand or handshake have their similarity
                    // doubled. With the default limit of 0.5, such an event is reported from a raw
                    // similarity of 0.25, while the three named ones need 0.5.
                    result[i] = predefinedEvents ? mostSimilar : mostSimilar * 2;
                }
                // determine the most suitable event to return
                for (int i = 1; i < result.length; i++) {
                    // Strict comparison keeps the earlier index on ties. The list is sorted
                    // longest-first, so the longer event wins a tie.
                    if (result[i] > result[selectedIndex]) {
                        selectedIndex = i;
                    }
                }

                // report the result if it meets the match limit
                if (result[selectedIndex] >= MATCH_LIMIT)
                    onSmartMotionDetected(events.get(selectedIndex).getName());

                Log.d("SmartMotion", CLASS + ": time spent to compare: " + (System.currentTimeMillis() - startTime) + " (Most similar SmartMotionEvent: "
                        + events.get(selectedIndex).getName() + ", " + result[selectedIndex] + ")");
            }
        }).start();
    }

}
