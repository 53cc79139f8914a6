/*
 * Exercises SmartMotion's static functions directly on triangle waves: the score from Compare, the
 * result array from CompareAdvance and its one-shot search and print flags, the cycles that
 * getCycles finds on one axis, and the tolerance setters reached through a listener. The tolerance
 * settings apply to later Compare calls, so the tests restore them in finally blocks.
 */
package com.sonyericsson.extras.liveware.motionapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Wave comparison, cycles and tuning.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMotionTest {

    /** A triangle wave on x, mirrored on y and halved on z, rising and falling over half points each */
    static float[][] triangle(int half, int points, float amplitude) {
        float[][] wave = new float[3][points];
        for (int i = 0; i < points; i++) {
            // The phase repeats every 2 × half samples. For triangle(4, 64, 4), the phase runs
            // 0..7, and x goes 0, 1, 2, 3, 4, 3, 2, 1, with y = -x and z = 9.8 + x/2.
            int phase = i % (2 * half);
            float value = amplitude * (phase <= half ? phase : 2 * half - phase) / half;
            wave[0][i] = value;
            wave[1][i] = -value;
            wave[2][i] = 9.8f + value / 2;
        }
        return wave;
    }

    @Test
    public void compareGivesSimilarity() {
        float[][] wave = triangle(4, 64, 4);
        assertEquals(1f, SmartMotion.Compare(wave, wave), 0f);
        // A period of 32 against 8 scores 0, and so does a wave of one sample per axis.
        assertEquals(0f, SmartMotion.Compare(wave, triangle(16, 64, 4)), 0f);
        assertEquals(0f, SmartMotion.Compare(wave, new float[][] { { 1 }, { 2 }, { 3 } }), 0f);
    }

    @Test
    public void compareAdvanceSearchesBothWaysOnlyWhenAsked() {
        float[][] longWave = triangle(4, 40, 4);
        float[][] shortWave = triangle(4, 12, 4);
        float[] same = SmartMotion.CompareAdvance(longWave, longWave, false, false);
        assertArrayEquals(new float[] { 1, 0, 10, 10, 10, 10, 10, 10 }, same, 0f);

        float oneWay = SmartMotion.Compare(shortWave, longWave);
        assertEquals(oneWay, SmartMotion.CompareAdvance(shortWave, longWave, false, false)[0], 0f);
        PrintStream out = System.out;
        // System.out is swapped for a buffer, so the printing that CompareAdvance asked for can be
        // checked, and the original is put back in finally.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            float[] bothWays = SmartMotion.CompareAdvance(shortWave, longWave, true, true);
            assertEquals(SmartMotion.NUMBER_MATCH_ARGS, bothWays.length);
            assertEquals(1f, bothWays[0], 0f);
            // The short 12-point wave scores under 0.5 one way, yet reaches 1 when both ways are
            // searched.
            assertTrue(oneWay < 0.5f);
            assertTrue(printed.toString().contains("equality[5]"));
            // The flags are cleared: the next Compare runs one way and prints nothing.
            printed.reset();
            assertEquals(oneWay, SmartMotion.Compare(shortWave, longWave), 0f);
            assertEquals("", printed.toString());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void getCyclesSplitsFromStart() {
        // Each cycle comes out as three numbers: the start index, the number of samples, and the
        // change from first to last. From 0, the samples 0..3 give 0, 4, 3.
        assertArrayEquals(new float[] { 0, 4, 3 }, SmartMotion.getCycles(new float[] { 0, 1, 2, 3 }, 0), 0f);
        assertArrayEquals(new float[] { 1, 4, 3 }, SmartMotion.getCycles(new float[] { 10, 0, 1, 2, 3 }, 1), 0f);
        float[] upAndDown = { 0, 1, 2, 3, 2, 1, 0 };
        // Up then down gives two cycles that share the turning sample at index 3: 0, 4, +3 and
        // then 3, 4, -3.
        assertArrayEquals(new float[] { 0, 4, 3, 3, 4, -3 }, SmartMotion.getCycles(upAndDown, 0), 0f);
        assertArrayEquals(new float[] { 3, 4, -3 }, SmartMotion.getCycles(upAndDown, 3), 0f);
        // A small dip within a third of the rise is noise, not a new cycle.
        assertArrayEquals(new float[] { 0, 7, 4 }, SmartMotion.getCycles(new float[] { 0, 1, 2, 3, 2.2f, 3, 4 }, 0), 0f);
    }

    @Test
    public void tolerancesAreClampedAndUsedByLaterComparisons() {
        SmartMotionListener listener = new ExampleMotionListener(RuntimeEnvironment.getApplication());
        try {
            float[][] wave = triangle(4, 64, 4);
            // Sizes 5 and 9: half matches at 0.3 and 0.5, full matches past 0.6.
            listener.setToleranceSizes(0.9f);
            assertEquals(0.5625f, SmartMotion.Compare(wave, triangle(8, 64, 4)), 0f);
            // Peaks 4 and 4.6: full matches at 0.3, half at 0.1, none at 0.05.
            listener.setToleranceValues(0.05f);
            assertEquals(0.5f, SmartMotion.Compare(wave, triangle(4, 64, 4.6f)), 0f);
        } finally {
            // Restored to 0.3 so that later comparisons in other tests use the usual tolerances.
            listener.setToleranceSizes(0.3f);
            listener.setToleranceValues(0.3f);
            listener.stop();
        }
    }
}
