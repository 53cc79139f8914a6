/*
 * Each test builds a fresh ExampleMotionListener on the Robolectric application and stops it in
 * tearDown. Per the first test, the first listener created fills the database with the three
 * predefined movements. storedWave scans the listener's cursor for the first row of a name. The
 * tests check that the predefined movements are told apart by SmartMotion.Compare, what clear and
 * reset do, the store result codes, deletion by name, and the order of the detect list.
 */
package com.sonyericsson.extras.liveware.motionapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The movement database, storing, deleting and the detect list.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMotionDatabaseTest {

    /**
     * The names in the order getSmartMotionDatabaseNames is expected to return them.
     */
    private static final String[] PREDEFINED = { "applause", "grouphand", "handshake" };

    private ExampleMotionListener listener;

    @Before
    public void setUp() {
        listener = new ExampleMotionListener(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        listener.stop();
    }

    /**
     * Returns the wave of the first row with that name, or null when there is none. The cursor is
     * closed in finally, so it is closed on both returns.
     */
    private float[][] storedWave(String name) {
        Cursor cursor = listener.getSmartMotionDatabaseCursor();
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(name))
                    return listener.getSmartMotionDatabaseWave(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void firstListenerLoadsPredefinedMovementsAndResetBringsThemBack() {
        assertArrayEquals(PREDEFINED, listener.getSmartMotionDatabaseNames());
        for (String name : PREDEFINED) {
            float[][] wave = storedWave(name);
            // Any wave scores exactly 1 against itself, while each pair of different predefined
            // movements must score under 0.5.
            assertEquals(1f, SmartMotion.Compare(wave, wave), 0f);
            for (String other : PREDEFINED) {
                if (!other.equals(name))
                    assertTrue(name + " vs " + other, SmartMotion.Compare(wave, storedWave(other)) < 0.5f);
            }
        }

        listener.clearSmartMotionDatabase();
        Cursor cursor = listener.getSmartMotionDatabaseCursor();
        assertEquals(0, cursor.getCount());
        cursor.close();
        // Only the first listener on a device loads the predefined movements.
        new ExampleMotionListener(RuntimeEnvironment.getApplication());
        // With no rows, the list of names is one empty string, not an empty array.
        assertEquals(Arrays.asList(""), Arrays.asList(listener.getSmartMotionDatabaseNames()));

        // Stored without checks so that reset has an extra row to remove; after reset, wristturn
        // is gone.
        listener.storeSmartMotionEventIntoDatabase("wristturn", SmartMotionExampleTest.MOVEMENT, false, false);
        listener.resetSmartMotionDatabase();
        assertArrayEquals(PREDEFINED, listener.getSmartMotionDatabaseNames());
    }

    @Test
    public void storeChecksOtherAndPreviousMovements() {
        float[][] wave = SmartMotionExampleTest.MOVEMENT;
        assertEquals(SmartMotionListener.STORE_OK, listener.storeSmartMotionEventIntoDatabase("wristturn", wave, true, true));
        assertArrayEquals(wave, storedWave("wristturn"));
        // A second sample of the same movement passes both checks.
        assertEquals(SmartMotionListener.STORE_OK, listener.storeSmartMotionEventIntoDatabase("wristturn", wave, true, true));
        // Without checkPreviousSimilar, rows of the same name are not checked as other movements.
        assertEquals(SmartMotionListener.STORE_OK, listener.storeSmartMotionEventIntoDatabase("wristturn", wave, true, false));

        // Twice the movement is similar enough, but its size is off by more than the tolerance.
        float[][] twice = new float[3][64];
        for (int i = 0; i < 3; i++) {
            // Copies the 32 samples twice, into 0..31 and 32..63, giving the same shape at double
            // the length.
            System.arraycopy(wave[i], 0, twice[i], 0, 32);
            System.arraycopy(wave[i], 0, twice[i], 32, 32);
        }
        assertTrue(SmartMotion.Compare(twice, wave) >= 0.5f);
        assertEquals(SmartMotionListener.STORE_DIFFERENT_FROM_PREVIOUS_EVENT, listener.storeSmartMotionEventIntoDatabase("wristturn", twice, false, true));
        // A single slow rise over 16 samples and fall over 16, amplitude 4, against the two faster
        // turns of MOVEMENT.
        float[][] unlike = SmartMotionTest.triangle(16, 32, 4);
        assertEquals(SmartMotionListener.STORE_DIFFERENT_FROM_PREVIOUS_EVENT, listener.storeSmartMotionEventIntoDatabase("wristturn", unlike, false, true));

        assertEquals(SmartMotionListener.STORE_SIMILAR_TO_ANOTHER_EVENT, listener.storeSmartMotionEventIntoDatabase("clap", storedWave("applause"), true, false));
        assertFalse(Arrays.asList(listener.getSmartMotionDatabaseNames()).contains("clap"));
    }

    @Test
    public void excludeDeletesMovementByName() {
        listener.excludeSmartMotionEventFromDatabase("grouphand");
        assertArrayEquals(new String[] { "applause", "handshake" }, listener.getSmartMotionDatabaseNames());
    }

    @Test
    public void detectListKeepsStoredNamesLongestFirst() {
        // Duplicates and names with no stored rows are dropped. The list is ordered longest name
        // first, and names of equal length keep the order they were added in: handshake and
        // grouphand both have nine letters, and handshake was added first.
        listener.addSmartMotionEventDetectList("applause");
        listener.addSmartMotionEventDetectList("handshake");
        listener.addSmartMotionEventDetectList("grouphand");
        listener.addSmartMotionEventDetectList("applause");
        listener.addSmartMotionEventDetectList("nothing");
        assertArrayEquals(new String[] { "handshake", "grouphand", "applause" }, listener.getSmartMotionEventDetectList());

        listener.removeSmartMotionEventDetectList("grouphand");
        assertArrayEquals(new String[] { "handshake", "applause" }, listener.getSmartMotionEventDetectList());
        listener.clearSmartMotionEventDetectList();
        assertEquals(0, listener.getSmartMotionEventDetectList().length);
    }
}
