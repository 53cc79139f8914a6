/*
 * Stand-in for the accessory kit's sensor package, which no registry serves: the phone's own
 * accelerometer takes the accessory's place. Called members only.
 */
package com.sonyericsson.extras.liveware.extension.util.sensor;

/**
 * Receives the values of a registered accessory sensor.
 */
public interface AccessorySensorEventListener {
    void onSensorEvent(AccessorySensorEvent event);
}
