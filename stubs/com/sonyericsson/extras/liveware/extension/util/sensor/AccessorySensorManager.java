/*
 * Stand-in for the accessory kit's sensor package, which no registry serves: the phone's own
 * accelerometer takes the accessory's place. Called members only.
 */
package com.sonyericsson.extras.liveware.extension.util.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Hands out the sensors of the accessory that the host application connects to.
 */
public class AccessorySensorManager {
    private final SensorManager sensorManager;

    /**
     * hostAppPackageName is ignored here; the kit uses it to reach that host application's
     * accessory sensors.
     */
    public AccessorySensorManager(Context context, String hostAppPackageName) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * @param sensorType sensor name; "Accelerometer" is the one served here
     * @return the sensor, or null when there is no sensor of that name
     */
    public AccessorySensor getSensor(String sensorType) {
        if (!"Accelerometer".equals(sensorType))
            return null;
        return new AccessorySensor(sensorManager, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }
}
