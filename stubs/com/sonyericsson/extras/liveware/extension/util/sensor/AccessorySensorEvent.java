/*
 * Stand-in for the accessory kit's sensor package, which no registry serves: the phone's own
 * accelerometer takes the accessory's place. Called members only.
 */
package com.sonyericsson.extras.liveware.extension.util.sensor;

/**
 * One reading of an accessory sensor.
 */
public class AccessorySensorEvent {
    private final float[] sensorValues;

    public AccessorySensorEvent(float[] sensorValues) {
        this.sensorValues = sensorValues;
    }

    public float[] getSensorValues() {
        return sensorValues;
    }
}
