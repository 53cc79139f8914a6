/*
 * Drives the listener with accelerometer readings that Robolectric's shadow SensorManager delivers
 * at once, on the calling thread. setUp registers the accelerometer before the listener is built.
 * Captures are checked against exact expected waves: the sample just before the movement as a
 * baseline, then the movement samples. Detection results are awaited with timed polls. REST,
 * MOVEMENT and HELD are also used by SmartMotionDatabaseTest as a known movement. The last test
 * checks that the sensor is registered only once, that listeners keep separate states, and the
 * toast shown on refusal.
 */
package com.sonyericsson.extras.liveware.motionapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The example (captureStoreAndDetect): a movement is captured from the accelerometer, stored,
 * and detected when it is made again. The other tests cover capture, detection and the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMotionExampleTest {

    /** The wrist at rest */
    static final float[] REST = { 0f, 0f, 9.8f };

    /** A movement of 32 samples: two turns of the wrist, ending at HELD */
    static final float[][] MOVEMENT = new float[3][32];
    static {
        for (int i = 0; i < 32; i++) {
            // A sine wave with a period of 16 samples, so 32 samples give two turns. Using i + 1
            // means the first sample is already sin(2π/16) ≈ 0.383, so it differs from REST on all
            // three axes.
            double turn = Math.sin(2 * Math.PI * (i + 1) / 16);
            // Values are rounded to one decimal. For the first sample, x = round(22.96)/10 = 2.3,
            // y = round(27.65)/10 = 2.8 and z = round(82.69)/10 = 8.3. For the last sample, i =
            // 31, the sine is about 0, which gives 0, 2.0 and 9.8, the same as HELD.
            MOVEMENT[0][i] = Math.round(60 * turn) / 10f;
            MOVEMENT[1][i] = Math.round(20 + 20 * turn) / 10f;
            MOVEMENT[2][i] = Math.round(98 - 40 * turn) / 10f;
        }
    }

    /** The wrist held still after the movement */
    static final float[] HELD = { 0f, 2f, 9.8f };

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ExampleMotionListener listener;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        listener = new ExampleMotionListener(context);
    }

    @After
    public void tearDown() {
        listener.stop();
    }

    /**
     * Each event gets its own copy of the array, so no event shares the REST or HELD array itself.
     */
    private void feed(float[] values, int times) {
        for (int i = 0; i < times; i++)
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values.clone()).build());
    }

    private void feedMovement(int samples) {
        // The index wraps at 32, so longer runs repeat the movement. For example, the 63rd sample
        // (i = 62) is MOVEMENT[.][30].
        for (int i = 0; i < samples; i++)
            feed(new float[] { MOVEMENT[0][i % 32], MOVEMENT[1][i % 32], MOVEMENT[2][i % 32] }, 1);
    }

    /** Rest, the movement, then the wrist held still: 64 samples */
    private void turnWrist() {
        feed(REST, 8);
        feedMovement(32);
        feed(HELD, 24);
    }

    /** The wave the capture should give: the baseline, then the movement */
    private static float[][] restThenMovement() {
        // 33 samples per axis: the REST baseline at index 0, then the 32 movement samples.
        float[][] wave = new float[3][33];
        for (int i = 0; i < 3; i++) {
            wave[i][0] = REST[i];
            System.arraycopy(MOVEMENT[i], 0, wave[i], 1, 32);
        }
        return wave;
    }

    @Test
    public void captureStoreAndDetect() throws InterruptedException {
        assertTrue(listener.startCapturing());
        assertEquals(SmartMotionListener.STATE_CAPTURING, listener.getState());
        feed(REST, 3);
        feedMovement(32);
        feed(HELD, 8);
        // Capture itself reports "unknown" once, and here it is already in the queue, with no
        // wait. The eight HELD samples are not part of the captured wave.
        assertEquals("unknown", listener.detected.poll());
        assertNull(listener.detected.poll());
        assertEquals(SmartMotionListener.STATE_SLEEPING, listener.getState());
        assertArrayEquals(restThenMovement(), listener.captured);

        assertEquals(SmartMotionListener.STORE_OK, listener.storeSmartMotionEventIntoDatabase("wristturn", listener.captured, true, true));
        listener.addSmartMotionEventDetectList("wristturn");
        assertTrue(listener.startDetecting());
        turnWrist();
        // Waits up to 10 seconds because detection does not report on the feeding thread.
        assertEquals("wristturn", listener.detected.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void captureStartsWhenAllAxesMoveAndEndsWhenFullOrStopped() {
        listener.startCapturing();
        feed(REST, 1);
        // Two axes moving are not enough to start.
        feed(new float[] { 3f, 3f, 9.8f }, 1);
        assertNull(listener.detected.poll());
        feedMovement(10);
        assertEquals("unknown", listener.detected.poll());
        listener.stop();
        // 1 + 10: the sample just before the movement as baseline, plus the 10 movement samples,
        // ended by stop().
        assertEquals(11, listener.captured[0].length);

        listener.startCapturing();
        feed(REST, 1);
        // 1 baseline + 63 samples reaches 64, and the capture ends on its own with no stop(). The
        // last value is sample 62, which is MOVEMENT[0][30].
        feedMovement(63);
        assertEquals(SmartMotionListener.STATE_SLEEPING, listener.getState());
        assertEquals(64, listener.captured[0].length);
        assertEquals(MOVEMENT[0][62 % 32], listener.captured[0][63], 0f);
    }

    @Test
    public void detectionReportsOnlyListedNamesAtTheMatchLimit() throws InterruptedException {
        listener.storeSmartMotionEventIntoDatabase("wristturn", restThenMovement(), false, false);
        listener.startDetecting();
        turnWrist();
        // Stored without checks but not in the detect list, so nothing is reported within a
        // second.
        assertNull(listener.detected.poll(1, TimeUnit.SECONDS));

        // A limit above 1 is clamped to 1, which a full match of a stored movement reaches.
        listener.setMatchLimit(5f);
        try {
            listener.addSmartMotionEventDetectList("wristturn");
            turnWrist();
            assertEquals("wristturn", listener.detected.poll(10, TimeUnit.SECONDS));

            // A window is compared with the detect list as it was when the window filled.
            turnWrist();
            listener.clearSmartMotionEventDetectList();
            // The list was cleared after the whole movement had been fed, so the window was taken
            // with wristturn still listed.
            assertEquals("wristturn", listener.detected.poll(10, TimeUnit.SECONDS));
        } finally {
            // Put back to 0.5 even when an assertion above fails.
            listener.setMatchLimit(0.5f);
        }
    }

    @Test
    public void sensorRegistersOnceAndRefusalShowsToast() {
        assertTrue(listener.startDetecting());
        assertTrue(listener.startCapturing());
        // Detecting and capturing together still hold one sensor registration, and stop() removes
        // it.
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        listener.stop();
        assertEquals(SmartMotionListener.STATE_SLEEPING, listener.getState());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        // Each listener keeps its own state: one captures and stops while another detects.
        ExampleMotionListener other = new ExampleMotionListener(RuntimeEnvironment.getApplication());
        assertTrue(other.startDetecting());
        assertTrue(listener.startCapturing());
        feed(REST, 1);
        feedMovement(10);
        listener.stop();
        assertEquals(11, listener.captured[0].length);
        assertEquals(SmartMotionListener.STATE_DETECTING, other.getState());
        other.stop();

        shadowOf(sensorManager).setForceListenersToFail(true);
        // With every registration refused, the start fails, the state stays sleeping, and the
        // toast shows the exception message with the "SmartMotionAPI: " prefix.
        assertFalse(listener.startDetecting());
        assertEquals(SmartMotionListener.STATE_SLEEPING, listener.getState());
        assertEquals("SmartMotionAPI: Failed to register listener", ShadowToast.getTextOfLatestToast());
    }
}
