/*
 * Test subclass that prints every detection and capture callback and records it for the tests.
 * Detected names go into an unbounded thread-safe queue that tests poll, with timeouts where
 * detection runs elsewhere. Each capture replaces the last captured wave.
 */
package com.sonyericsson.extras.liveware.motionapi;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The example extension: prints what SmartMotionListener reports and keeps it for the caller.
 */
public class ExampleMotionListener extends SmartMotionListener {

    /** Names reported by onSmartMotionDetected, in order (detection reports from its own thread) */
    public final BlockingQueue<String> detected = new LinkedBlockingQueue<String>();

    /** Last wave reported by onSmartMotionCaptured */
    public float[][] captured;

    public ExampleMotionListener(Context context) {
        // A fixed host package name, passed unchanged to SmartMotionListener.
        super(context, "com.example.hostapp");
    }

    @Override
    protected void onSmartMotionDetected(String smartMotionDetected) {
        System.out.println("onSmartMotionDetected: " + smartMotionDetected);
        // The queue is unbounded, so add never blocks the thread that reports a detection.
        detected.add(smartMotionDetected);
    }

    @Override
    protected void onSmartMotionCaptured(float[][] smartMotionCaptured) {
        System.out.println("onSmartMotionCaptured: " + Arrays.deepToString(smartMotionCaptured));
        captured = smartMotionCaptured;
    }
}
