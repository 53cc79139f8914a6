package com.sonyericsson.extras.liveware.motionapi;

/**
 * Smart Motion library implementation.
 */
public final class SmartMotion {
    /**
     * Number of elements in the result array for {@link #CompareAdvance(float[][], float[][], boolean, boolean)}.
     */
    public static final int NUMBER_MATCH_ARGS = 8;

    /**
     * Number of lines. 3 lines, one per axis, expected.
     */
    public static final int MAX_LINES = 3;

    /**
     * Maximum number of points expected per line.
     */
    public static final int MAX_POINTS = 64;
    
    /**
     * Number of values per cycle in the array returned by {@link #getCycles(float[], int)}.
     */
    public static final int NUMBER_CYCLES_ARGS = 3;
    
    /**
     * Log tag.
     */
    public static final String LOG_TAG = "SmartMotion";

    private static final float MIN_MATCHES = 2f;
    private static final float RANGE_FILTER = 0.2f;
    /**
     * A reversal of at most one third of the current excursion is treated as noise.
     */
    private static final float REVERSE_FILTER = 3;
    /**
     * Not final: setToleranceSizes changes it for all callers.
     */
    private static float TOLERANCE_SIZES = 0.3f;
    private static final float MIN_TOLERANCE_SIZES = 0.1f;
    private static final float MAX_TOLERANCE_SIZES = 0.5f;
    /**
     * Not final: setToleranceValues changes it for all callers.
     */
    private static float TOLERANCE_VALUES = 0.3f;
    private static final float MIN_TOLERANCE_VALUES = 0.1f;
    private static final float MAX_TOLERANCE_VALUES = 0.5f;
    private static boolean DEBUG = false;
    private static boolean SHIFT_BOTH = false;

    private SmartMotion() {}

    /**
     * Set the sizes tolerance (normalized).
     * 
     * @param toleranceSizes
     *            A float value between 0.1 and 0.5 (a typically value is 0.3). 0.1 is the most strictly comparison and 0.5 is
     *            the most tolerant algorithm.
     */
    protected static void setToleranceSizes(float toleranceSizes) {
        // Out-of-range values are clamped. For example, 0.05 becomes 0.1 and 0.7 becomes 0.5. The
        // value is static and applies to every later comparison.
        if (toleranceSizes < MIN_TOLERANCE_SIZES)
            TOLERANCE_SIZES = MIN_TOLERANCE_SIZES;
        else if (toleranceSizes > MAX_TOLERANCE_SIZES)
            TOLERANCE_SIZES = MAX_TOLERANCE_SIZES;
        else
            TOLERANCE_SIZES = toleranceSizes;
    }

    /**
     * Set the values tolerance (normalized).
     * 
     * @param toleranceValues
     *            A float value between 0.1 and 0.5 (a typically value is 0.3). 0.1 is the most strictly comparison and 0.5 is
     *            the most tolerant algorithm.
     */
    protected static void setToleranceValues(float toleranceValues) {
        // Clamped like the sizes tolerance, and it likewise applies to every later comparison.
        if (toleranceValues < MIN_TOLERANCE_VALUES)
            TOLERANCE_VALUES = MIN_TOLERANCE_VALUES;
        else if (toleranceValues > MAX_TOLERANCE_VALUES)
            TOLERANCE_VALUES = MAX_TOLERANCE_VALUES;
        else
            TOLERANCE_VALUES = toleranceValues;
    }

    /**
     * This algorithm verify if the template has a similarity pattern into the comparison. Returns the similarity,
     * from 0 (none) to 1 (full).
     * 
     * @param templatePattern
     *            The pattern template.
     * @param comparisonPattern
     *            The comparison pattern for search.
     * 
     * @return The similarity, from 0 to 1.
     */
    public static float Compare(float[][] templatePattern, float[][] comparisonPattern) {
        // Need at least two points per wave.
        if (templatePattern[0].length < 2 || comparisonPattern[0].length < 2)
            return 0;
        int pos = 0;
        float[] result = new float[MAX_LINES];
        // Each axis in turn picks the start position that the other two axes are then scored from.
        // The best of the three rotations is kept.
        result[pos++] = matchPatterns(templatePattern[0], comparisonPattern[0], templatePattern[1],
                comparisonPattern[1], templatePattern[2], comparisonPattern[2])[0];
        result[pos++] = matchPatterns(templatePattern[1], comparisonPattern[1], templatePattern[2],
                comparisonPattern[2], templatePattern[0], comparisonPattern[0])[0];
        result[pos++] = matchPatterns(templatePattern[2], comparisonPattern[2], templatePattern[0],
                comparisonPattern[0], templatePattern[1], comparisonPattern[1])[0];

        // find the best one
        pos = 0;
        // Strict > keeps the first axis on a tie.
        for (int i = 1; i < result.length; i++) {
            if (result[i] > result[pos])
                pos = i;
        }
        return result[pos];
    }

    /**
     * This algorithm verifies a complete shift between patterns.
     * 
     * @param templatePattern
     *            The pattern template.
     * @param comparisonPattern
     *            The comparison pattern for search.
     * @param shiftBoth
     *            true also compares the patterns the other way round, false simply verifies if the
     *            comparison pattern has a fragment inside of the templatePattern.
     * @param debug
     *            true prints debug messages to standard output.
     * 
     * @return An array of {@link #NUMBER_MATCH_ARGS} values:<br />
     *         results[0] is the similarity, from 0 to 1;<br />
     *         results[1] is the best start position in the first searched axis;<br />
     *         results[2] is the number of matches for the first axis;<br />
     *         results[3] is the number of cycles for the first axis;<br />
     *         results[4] is the number of matches for the second axis;<br />
     *         results[5] is the number of cycles for the second axis;<br />
     *         results[6] is the number of matches for the third axis;<br />
     *         results[7] is the number of cycles for the third axis;<br />
     */
    public static float[] CompareAdvance(float[][] templatePattern, float[][] comparisonPattern, boolean shiftBoth,
            boolean debug) {
        // A wave of fewer than two points has no step to classify. In that case all
        // NUMBER_MATCH_ARGS result values are 0.
        if (templatePattern[0].length < 2 || comparisonPattern[0].length < 2)
            return new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };

        // matchPatterns reads these static flags instead of taking parameters, so they must be set
        // before the calls below. Passing false does not clear a flag; the flags are only cleared
        // just before returning.
        if (debug)
            DEBUG = true;
        if (shiftBoth)
            SHIFT_BOTH = true;
        int pos = 0;
        float[][] resultAll;
        // Rows follow call order: the forward passes X, Y, Z first, then the reverse passes.
        if (SHIFT_BOTH)
            resultAll = new float[6][NUMBER_MATCH_ARGS]; // 6 possibilities (3 axis x2, for a shift in both directions).
        else
            resultAll = new float[MAX_LINES][NUMBER_MATCH_ARGS]; // 3 possibilities

        if (DEBUG)
            System.out.println("\n\nequality[0]... wave1 into wave2, starting by X:");

        resultAll[pos++] = matchPatterns(templatePattern[0], comparisonPattern[0], templatePattern[1],
                comparisonPattern[1], templatePattern[2], comparisonPattern[2]);

        if (DEBUG)
            System.out.println("equality[0] = " + java.util.Arrays.toString(resultAll[pos - 1])
                    + "\n\nequality[1]... wave1 into wave2, starting by Y:");

        resultAll[pos++] = matchPatterns(templatePattern[1], comparisonPattern[1], templatePattern[2],
                comparisonPattern[2], templatePattern[0], comparisonPattern[0]);

        if (DEBUG)
            System.out.println("equality[1] = " + java.util.Arrays.toString(resultAll[pos - 1])
                    + "\n\nequality[2]... wave1 into wave2, starting by Z:");

        resultAll[pos++] = matchPatterns(templatePattern[2], comparisonPattern[2], templatePattern[0],
                comparisonPattern[0], templatePattern[1], comparisonPattern[1]);

        if (DEBUG)
            System.out.println("equality[2] = " + java.util.Arrays.toString(resultAll[pos - 1]));

        if (SHIFT_BOTH) {
            if (DEBUG)
                System.out.println("\n\nequality[3]... wave2 into wave1, starting by X:");

            // The reverse passes swap roles, so the template is searched for inside the
            // comparison.
            resultAll[pos++] = matchPatterns(comparisonPattern[0], templatePattern[0], comparisonPattern[1],
                    templatePattern[1], comparisonPattern[2], templatePattern[2]);

            if (DEBUG)
                System.out.println("equality[3] = " + java.util.Arrays.toString(resultAll[pos - 1])
                        + "\n\nequality[4]... wave2 into wave1, starting by Y:");

            resultAll[pos++] = matchPatterns(comparisonPattern[1], templatePattern[1], comparisonPattern[2],
                    templatePattern[2], comparisonPattern[0], templatePattern[0]);

            if (DEBUG)
                System.out.println("equality[4] = " + java.util.Arrays.toString(resultAll[pos - 1])
                        + "\n\nequality[5]... wave2 into wave1, starting by Z:");

            resultAll[pos++] = matchPatterns(comparisonPattern[2], templatePattern[2], comparisonPattern[0],
                    templatePattern[0], comparisonPattern[1], templatePattern[1]);

            if (DEBUG)
                System.out.println("equality[5] = " + java.util.Arrays.toString(resultAll[pos - 1]));
        }

        // find the best one
        pos = 0;
        // Strict > keeps the earliest entry on a tie, so a forward result wins over an equal
        // reverse one.
        for (int i = 1; i < resultAll.length; i++) {
            if (resultAll[i][0] > resultAll[pos][0])
                pos = i;
        }
        // Clearing the flags makes a later Compare call run one way only and print nothing.
        SHIFT_BOTH = false;
        DEBUG = false;
        return resultAll[pos];

    }

    private static float[] matchPatterns(float[] templatePatternX, float[] comparisonPatternX, float[] templatePatternY,
            float[] comparisonPatternY, float[] templatePatternZ, float[] comparisonPatternZ) {

        float similarity = 0;
        float templatePatternXMatches = 0;
        float templatePatternYMatches = 0;
        float templatePatternZMatches = 0;
        int posStart = 0;
        int templatePatternXCycles = 1;
        int templatePatternYCycles = 1;
        int templatePatternZCycles = 1;

        // Initialization.
        int posTemplate = 0;
        int posComparison = 0;
        float[] templateCycleX = SmartMotion.getCycles(templatePatternX, posStart);
        // Only the template is shifted; the comparison is always split from its first point.
        float[] comparisonCycleX = SmartMotion.getCycles(comparisonPatternX, 0);

        // find the X
        // Verify if the template was found into the comparison (ignoring the
        // sizes of patterns).
        templatePatternXCycles = (SHIFT_BOTH) ? ((comparisonCycleX.length <= templateCycleX.length) ? comparisonCycleX.length
                : templateCycleX.length) / NUMBER_CYCLES_ARGS : comparisonCycleX.length / NUMBER_CYCLES_ARGS;

        // Without SHIFT_BOTH the whole comparison must fit in the template from start i. If the
        // comparison has more cycles than the template, no start is tried, and X gets 0 matches
        // and posStart 0. With SHIFT_BOTH, any start leaving at least two template cycles is
        // tried. The divisor is the comparison's cycle count, or the smaller count with
        // SHIFT_BOTH.
        for (int i = 0; i <= templateCycleX.length
                - ((SHIFT_BOTH) ? 2 * NUMBER_CYCLES_ARGS : comparisonCycleX.length); i += NUMBER_CYCLES_ARGS) {
            float auxPosResultX = 0;
            posTemplate = i;
            posComparison = 0;
            for (; posTemplate < templateCycleX.length && posComparison < comparisonCycleX.length; posTemplate += NUMBER_CYCLES_ARGS, posComparison += NUMBER_CYCLES_ARGS) {

                // Compare only if the pattern has the same direction (up and
                // up; down and down).
                if (!(((templateCycleX[posTemplate + 2] >= 0) && (comparisonCycleX[posComparison + 2] >= 0)) || ((templateCycleX[posTemplate + 2] <= 0) && (comparisonCycleX[posComparison + 2] <= 0))))
                    continue;
    
                // Begin the analysis.
                float deviationSize = Math.abs(templateCycleX[posTemplate + 1] - comparisonCycleX[posComparison + 1]);
                float deviationValue = Math.abs(templateCycleX[posTemplate + 2] - comparisonCycleX[posComparison + 2]);
                float medianSize = Math.abs(templateCycleX[posTemplate + 1] + comparisonCycleX[posComparison + 1]) / 2;
                float medianValue = Math.abs(templateCycleX[posTemplate + 2] + comparisonCycleX[posComparison + 2]) / 2;
    
                // A pair is a full match when the sizes and peak deltas both differ by no more
                // than the tolerance times their mean, and a half match within twice that. For
                // example, sizes 4 and 6 (mean 5, deviation 2) fail 1.5 at 0.3 but pass 3. Peak
                // deltas 1.0 and 1.2 (mean 1.1, deviation 0.2) pass 0.33. Pairs pointing in
                // opposite directions are skipped before this test, and a zero delta counts as
                // either direction.
                if ((medianSize * TOLERANCE_SIZES >= deviationSize)
                        && (medianValue * TOLERANCE_VALUES >= deviationValue))
                    // Within tolerance: a full match.
                    auxPosResultX++;
                else
                    // Within twice the tolerance: half a match.
                    if ((medianSize * TOLERANCE_SIZES * 2 >= deviationSize)
                            && (medianValue * TOLERANCE_VALUES * 2 >= deviationValue))
                        auxPosResultX += 0.5;

            }

            // Verify the best fit of pattern.
            if (auxPosResultX >= templatePatternXMatches) {
                // With >= a tie moves the start to the later candidate, so posStart is the last
                // start reaching the best count. If every start scores 0, posStart is the last
                // start tried.
                templatePatternXMatches = auxPosResultX;
                // posStart is a point index, the first value of the triple, not the triple index
                // i. The template's Y and Z waves are cut from this point, while the comparison
                // waves always start at 0.
                posStart = (int) templateCycleX[i];
            }
        }
        if (DEBUG)
            System.out.println("\tcycles1a[" + templateCycleX.length + "] = " + java.util.Arrays.toString(templateCycleX)
                    + "\n\tcycles2a[" + comparisonCycleX.length + "] = " + java.util.Arrays.toString(comparisonCycleX)
                    + "\n\tmatchesFoundA = " + templatePatternXMatches + " (numberOfCyclesA = " + templatePatternXCycles
                    + "), matchesStartingAt (cycles1a[i]) = " + posStart);

        // Initialization.
        posTemplate = 0;
        posComparison = 0;
        float[] templateCycleY = SmartMotion.getCycles(templatePatternY, posStart);
        float[] comparisonCycleY = SmartMotion.getCycles(comparisonPatternY, 0);

        // find the Y
        // Count the matches from the best start position found for X.
        templatePatternYCycles = (SHIFT_BOTH) ? ((comparisonCycleY.length <= templateCycleY.length) ? comparisonCycleY.length
                : templateCycleY.length) / NUMBER_CYCLES_ARGS : comparisonCycleY.length / NUMBER_CYCLES_ARGS;
        // Y is scored pair by pair from the start found for X, with no search of its own. The
        // divisor follows the same rule as for X.
        for (; posTemplate < templateCycleY.length && posComparison < comparisonCycleY.length; posTemplate += NUMBER_CYCLES_ARGS, posComparison += NUMBER_CYCLES_ARGS) {

            // Compare only if the pattern has the same direction (up and up;
            // down and down).
            if (!(((templateCycleY[posTemplate + 2] >= 0) && (comparisonCycleY[posComparison + 2] >= 0)) || ((templateCycleY[posTemplate + 2] <= 0) && (comparisonCycleY[posComparison + 2] <= 0))))
                continue;

            // Begin the analysis.
            float deviationSize = Math.abs(templateCycleY[posTemplate + 1] - comparisonCycleY[posComparison + 1]);
            float deviationValue = Math.abs(templateCycleY[posTemplate + 2] - comparisonCycleY[posComparison + 2]);
            float medianSize = Math.abs(templateCycleY[posTemplate + 1] + comparisonCycleY[posComparison + 1]) / 2;
            float medianValue = Math.abs(templateCycleY[posTemplate + 2] + comparisonCycleY[posComparison + 2]) / 2;
            
            if ((medianSize * TOLERANCE_SIZES >= deviationSize) && (medianValue * TOLERANCE_VALUES >= deviationValue))
                // Within tolerance: a full match.
                templatePatternYMatches++;
            else
                // Within twice the tolerance: half a match.
                if ((medianSize * TOLERANCE_SIZES * 2 >= deviationSize)
                        && (medianValue * TOLERANCE_VALUES * 2 >= deviationValue))
                    templatePatternYMatches += 0.5;
        }

        // Initialization.
        posTemplate = 0;
        posComparison = 0;
        float[] templateCycleZ = SmartMotion.getCycles(templatePatternZ, posStart);
        float[] comparisonCycleZ = SmartMotion.getCycles(comparisonPatternZ, 0);

        // find the Z
        // Count the matches from the best start position found for X.
        templatePatternZCycles = (SHIFT_BOTH) ? ((comparisonCycleZ.length <= templateCycleZ.length) ? comparisonCycleZ.length
                : templateCycleZ.length) / NUMBER_CYCLES_ARGS : comparisonCycleZ.length / NUMBER_CYCLES_ARGS;
        // Z is scored like Y, from the start found for X.
        for (; posTemplate < templateCycleZ.length && posComparison < comparisonCycleZ.length; posTemplate += NUMBER_CYCLES_ARGS, posComparison += NUMBER_CYCLES_ARGS) {

            // Compare only if the pattern has the same direction (up and up;
            // down and down).
            if (!(((templateCycleZ[posTemplate + 2] >= 0) && (comparisonCycleZ[posComparison + 2] >= 0)) || ((templateCycleZ[posTemplate + 2] <= 0) && (comparisonCycleZ[posComparison + 2] <= 0))))
                continue;

            // Begin the analysis.
            float deviationSize = Math.abs(templateCycleZ[posTemplate + 1] - comparisonCycleZ[posComparison + 1]);
            float deviationValue = Math.abs(templateCycleZ[posTemplate + 2] - comparisonCycleZ[posComparison + 2]);
            float medianSize = Math.abs(templateCycleZ[posTemplate + 1] + comparisonCycleZ[posComparison + 1]) / 2;
            float medianValue = Math.abs(templateCycleZ[posTemplate + 2] + comparisonCycleZ[posComparison + 2]) / 2;
            
            if ((medianSize * TOLERANCE_SIZES >= deviationSize) && (medianValue * TOLERANCE_VALUES >= deviationValue))
                // Within tolerance: a full match.
                templatePatternZMatches++;
            else
                // Within twice the tolerance: half a match.
                if ((medianSize * TOLERANCE_SIZES * 2 >= deviationSize)
                        && (medianValue * TOLERANCE_VALUES * 2 >= deviationValue))
                    templatePatternZMatches += 0.5;
        }
        
        if (DEBUG) {
        System.out.println("\tmatchesFoundB = " + templatePatternYMatches
                + " (numberOfCyclesB = " + templatePatternYCycles + "), matchesFoundC = " + templatePatternZMatches
                + " (numberOfCyclesC = " + templatePatternZCycles + ")"
                + "\n\tcycles1b[" + templateCycleY.length + "] = " + java.util.Arrays.toString(templateCycleY)
                + "\n\tcycles2b[" + comparisonCycleY.length + "] = " + java.util.Arrays.toString(comparisonCycleY)
                + "\n\tcycles1c[" + templateCycleZ.length + "] = " + java.util.Arrays.toString(templateCycleZ)
                + "\n\tcycles2c[" + comparisonCycleZ.length + "] = " + java.util.Arrays.toString(comparisonCycleZ));
        }
        // The similarity is the average of the two best per-axis ratios
        // (matches / cycles); the lowest one is dropped.
        if ((templatePatternZMatches / templatePatternZCycles <= templatePatternXMatches / templatePatternXCycles)
                && (templatePatternZMatches / templatePatternZCycles <= templatePatternYMatches / templatePatternYCycles)) {
            // Each pair adds at most 1, and no axis compares more pairs than its divisor counts,
            // so every ratio and the average stay within 0 to 1. For example, ratios 1.0, 0.5 and
            // 0.75 drop 0.5 and give 0.875. On a tie for the lowest, the first branch that holds
            // decides which ratio is dropped.
            similarity = ((templatePatternXMatches / templatePatternXCycles) + (templatePatternYMatches / templatePatternYCycles)) / 2;
        } else if ((templatePatternYMatches / templatePatternYCycles <= templatePatternXMatches / templatePatternXCycles)
                && (templatePatternYMatches / templatePatternYCycles <= templatePatternZMatches / templatePatternZCycles)) {
            similarity = ((templatePatternXMatches / templatePatternXCycles) + (templatePatternZMatches / templatePatternZCycles)) / 2;
        } else if ((templatePatternXMatches / templatePatternXCycles <= templatePatternYMatches / templatePatternYCycles)
                && (templatePatternXMatches / templatePatternXCycles <= templatePatternZMatches / templatePatternZCycles)) {
            similarity = ((templatePatternYMatches / templatePatternYCycles) + (templatePatternZMatches / templatePatternZCycles)) / 2;
        }

        // The layout matches the CompareAdvance documentation. Cycle counts are ints stored as
        // floats.
        return new float[] { similarity, posStart, templatePatternXMatches, templatePatternXCycles, templatePatternYMatches, templatePatternYCycles, templatePatternZMatches, templatePatternZCycles };

    }

    /**
     * Splits a wave into rising, falling and flat cycles. Returns something like 0,3,1.687,0,2,0.630,4,6,-1.448:
     * {@link #NUMBER_CYCLES_ARGS} values per cycle, the start position in the array, the size of the cycle and the
     * difference between the peak and the start value.
     * 
     * @param elements
     *            The array of points to be "turned into" to cycles.
     * @param startFrom
     *            Position of the array (starting with 0) to begin the calculation.
     * 
     */
    public static float[] getCycles(float[] elements, int startFrom) {
        // Initialization.
        boolean increasing = false;
        boolean decreasing = false;
        int autoReverseDecreasing = 0;
        int autoReverseIncreasing = 0;
        int moreNulls = 0;
        int lessNulls = 0;
        float peak = elements[startFrom]; // Start with the point at startFrom.
        int positionGroups = startFrom;
        int currentLength = 1;
        StringBuffer results = new StringBuffer();

        // Group the points into rising, falling and flat cycles.
        for (int i = startFrom; i < elements.length - 1; i++) {
            // A step of at least RANGE_FILTER (0.2) up counts as rising, and at least 0.2 down
            // counts as falling. Anything smaller takes the flat branch below.
            if ((elements[i + 1] - elements[i]) >= RANGE_FILTER) { // +++
                if (increasing) { // +++...
                    currentLength++;
                    // Keep track of the peak.
                    peak = (elements[i + 1] > peak) ? elements[i + 1] : peak;
                } else { // ...+++
                    // A move against the current direction that comes back no more than a third of
                    // the cycle's excursion is absorbed as noise instead of closing the cycle. For
                    // example, with a start of 0 and a peak of 3, a next point of 2.2 gives 0.8 <=
                    // 1 and is absorbed. The point is counted in autoReverseDecreasing.
                    if (decreasing) { // ---...+++
                        // Treats noise and any staircase pattern.
                        if (Math.abs(peak - elements[i + 1]) <= Math.abs(peak - elements[positionGroups]) / REVERSE_FILTER) {
                            currentLength++;
                            autoReverseDecreasing++;
                        } else {
                            // Store the points to return:.
                            if (currentLength > 1)
                                results.append(positionGroups + "," + (currentLength - autoReverseDecreasing) + "," + (peak - elements[positionGroups]) + ",");
                            // x_position,size,peak,x_position...
                            decreasing = false;
                            increasing = true;
                            peak = elements[i + 1];
                            // Points absorbed as noise belong to the new cycle, not the closed
                            // one. For example, a cycle at 0 holding 5 points, one of them
                            // absorbed, that reverses at i=5 is stored with size 4, and the new
                            // cycle starts at 4 with length 3.
                            currentLength = 2 + autoReverseDecreasing;
                            positionGroups = i - autoReverseDecreasing;
                            autoReverseDecreasing = 0;
                        }
                    } else { // Initializing.... +++
                        // Treats noise and any staircase pattern.
                        if (elements[i + 1] - elements[positionGroups] < RANGE_FILTER) { // ...+++
                            currentLength++;
                            moreNulls++;
                            lessNulls = 0;
                        } else {
                            // Store the points to return:.
                            if (currentLength > 1)
                                results.append(positionGroups + "," + (currentLength - moreNulls) + "," + (peak - elements[positionGroups]) + ",");
                            // x_position,size,peak,x_position...
                            increasing = true;
                            peak = elements[i + 1];
                            // The points counted in moreNulls before the rise move into the new
                            // cycle and are taken off the stored size.
                            currentLength = 2 + moreNulls;
                            positionGroups = i - moreNulls;
                            lessNulls = 0;
                            moreNulls = 0;
                        }
                    }
                }
                // The open cycle is stored at the last step with its full length, absorbed points
                // included. Without this, the final cycle would be lost.
                if (i == elements.length - 2 && currentLength > 1) // Last point, just add.
                    results.append(positionGroups + "," + currentLength + "," + (peak - elements[positionGroups]) + ",");
            } else if (elements[i + 1] - elements[i] <= -RANGE_FILTER) { // ---
                if (decreasing) { // ---
                    currentLength++;
                    // Keep track of the peak.
                    peak = (elements[i + 1] < peak) ? elements[i + 1] : peak;
                } else {
                    if (increasing) { // +++...---
                        // Treats noise and any staircase pattern.
                        if (Math.abs(peak - elements[i + 1]) <= Math.abs(peak - elements[positionGroups]) / REVERSE_FILTER) {
                            currentLength++;
                            autoReverseIncreasing++;
                        } else {
                            // Store the points to return:.
                            if (currentLength > 1)
                                results.append(positionGroups + "," + (currentLength - autoReverseIncreasing) + "," + (peak - elements[positionGroups]) + ",");
                            // x_position,size,peak,x_position...
                            increasing = false;
                            decreasing = true;
                            peak = elements[i + 1];
                            currentLength = 2 + autoReverseIncreasing;
                            positionGroups = i - autoReverseIncreasing;
                            autoReverseIncreasing = 0;
                        }
                    } else { // Initializing.... ---
                        // Treats noise and any staircase pattern.
                        if (elements[i + 1] - elements[positionGroups] > -RANGE_FILTER) { // ...---
                            currentLength++;
                            lessNulls++;
                            moreNulls = 0;
                        } else {
                            // Store the points to return:.
                            if (currentLength > 1)
                                results.append(positionGroups + "," + (currentLength - lessNulls) + "," + (peak - elements[positionGroups]) + ",");
                            // x_position,size,peak,x_position...
                            decreasing = true;
                            peak = elements[i + 1];
                            currentLength = 2 + lessNulls;
                            positionGroups = i - lessNulls;
                            moreNulls = 0;
                            lessNulls = 0;
                        }
                    }
                }
                if (i == elements.length - 2 && currentLength > 1) // Last point, just add.
                    results.append(positionGroups + "," + currentLength + "," + (peak - elements[positionGroups]) + ",");
            } else {
                // Treats the min range (zero).
                // Always add the size.
                if (!(increasing || decreasing)) {
                    currentLength++; // Set the initial values.
                } else {
                    // Once a direction is set, a flat step within a third of the excursion stays
                    // in the cycle. A small step the same way tracks the peak and clears the
                    // reversal counts. A small step the other way is counted as absorbed.
                    if (Math.abs(peak - elements[i + 1]) <= Math.abs(peak - elements[positionGroups]) / REVERSE_FILTER) {
                        currentLength++;
                        if (elements[i + 1] - elements[i] > 0) { // +0....
                            if (increasing) {
                                // Keep track of the peak.
                                peak = (elements[i + 1] > peak) ? elements[i + 1] : peak;
                                autoReverseDecreasing = 0;
                                autoReverseIncreasing = 0;
                            } else {
                                autoReverseDecreasing++;
                                autoReverseIncreasing = 0;
                            }
                        } else if (elements[i + 1] - elements[i] < 0) { // 0....
                            if (decreasing) {
                                // Keep track of the peak.
                                peak = (elements[i + 1] < peak) ? elements[i + 1] : peak;
                                autoReverseIncreasing = 0;
                                autoReverseDecreasing = 0;
                            } else {
                                autoReverseIncreasing++;
                                autoReverseDecreasing = 0;
                            }
                        }
                    } else {
                        // Store the points to return:.
                        if (currentLength > 1)
                            results.append(positionGroups + "," + (currentLength - (autoReverseIncreasing > 0 ? autoReverseIncreasing : 0) - (autoReverseDecreasing > 0 ? autoReverseDecreasing : 0)) + "," + (peak - elements[positionGroups]) + ",");
                        // x_position,size,peak,x_position...
                        increasing = false;
                        decreasing = false;
                        // A flat step beyond that closes the cycle and starts one with no
                        // direction, carrying the absorbed points over as in the rising and
                        // falling branches.
                        currentLength = 2 + (autoReverseIncreasing > 0 ? autoReverseIncreasing : 0) + (autoReverseDecreasing > 0 ? autoReverseDecreasing : 0);
                        positionGroups = i - (autoReverseIncreasing > 0 ? autoReverseIncreasing : 0) - (autoReverseDecreasing > 0 ? autoReverseDecreasing : 0);
                        autoReverseIncreasing = 0;
                        autoReverseDecreasing = 0;
                    }
                }
                if (i == elements.length - 2 && currentLength > 1) // Last point, just add.
                    results.append(positionGroups + "," + currentLength + "," + (peak - elements[positionGroups]) + ",");
            }
        }

        // Values are joined as text and parsed back. Positions and sizes are small ints and
        // round-trip exactly, and Float.toString gives enough digits for each peak delta to parse
        // back to the same float.
        String[] resultStr = results.toString().split(",");
        float[] resultFloat = new float[resultStr.length];
        for (int i = 0; i < resultFloat.length; i++)
            resultFloat[i] = Float.parseFloat(resultStr[i]);
        return resultFloat;

    }

}
