/*
 * Stand-in for the accessory kit's sensor package, which no registry serves: the phone's own
 * accelerometer takes the accessory's place. Called members only.
 */
package com.sonyericsson.extras.liveware.extension.util.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * An accessory sensor that hands each reading on to one listener.
 */
public class AccessorySensor {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private SensorEventListener registered;

    AccessorySensor(SensorManager sensorManager, Sensor sensor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
    }

    /**
     * @param listener receives every reading
     * @param rate one of SensorManager's SENSOR_DELAY_ values
     * @throws AccessorySensorException when the sensor refuses the registration
     */
    public void registerFixedRateListener(final AccessorySensorEventListener listener, int rate) throws AccessorySensorException {
        SensorEventListener forward = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                listener.onSensorEvent(new AccessorySensorEvent(event.values.clone()));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        if (!sensorManager.registerListener(forward, sensor, rate))
            throw new AccessorySensorException("Failed to register listener");
        registered = forward;
    }

    /**
     * Unregisters the listener, if one is registered.
     */
    public void unregisterListener() {
        if (registered != null) {
            sensorManager.unregisterListener(registered);
            registered = null;
        }
    }
}
