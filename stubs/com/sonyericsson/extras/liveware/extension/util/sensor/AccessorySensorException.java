/*
 * Stand-in for the accessory kit's sensor package, which no registry serves: the phone's own
 * accelerometer takes the accessory's place. Called members only.
 */
package com.sonyericsson.extras.liveware.extension.util.sensor;

/**
 * Thrown when a listener cannot be registered with a sensor.
 */
public class AccessorySensorException extends Exception {
    public AccessorySensorException(String message) {
        super(message);
    }
}
