package com.miverel.pti.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Test helper: an accelerometer on Robolectric's sensor manager, fed with timed events. */
public class AccFeed {

    public static final float G = 9.81f;

    private final ShadowSensorManager sensorManager;
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private long timestampMs = SystemClock.elapsedRealtime();

    /** To be made before the detector starts, which needs the sensor. */
    public AccFeed(Context context) {
        sensorManager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensorManager.addSensor(sensor);
    }

    /** Sends count events of (x, y, z) in m/s², stepMs apart, timed like SystemClock.elapsedRealtimeNanos. */
    public void send(int count, long stepMs, float x, float y, float z) {
        for (int i = 0; i < count; i++) {
            timestampMs += stepMs;
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{x, y, z}).setTimestamp(timestampMs * 1000000).build());
        }
    }
}
