package com.miverel.pti.motion;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

/**
 * Motion detector. A motion starts when the background gravity (dynamic acceleration) magnitude
 * rises above the threshold.
 */
public class MotionDetector extends PtiDetector<MotionDetector.Settings, MotionListener> implements AccelerometerListener {
    private static final String TAG = MotionDetector.class.getSimpleName();

    /**
     * Events skipped at start while the 51-tap filters fill. Their zero history would otherwise
     * look like a motion and report one at once.
     */
    private static final int WARM_UP_SAMPLES = 51;

    private final Context context;
    private Accelerometer accelerometer;
    private boolean moving;

    public MotionDetector(Context context) {
        this.context = context;
    }

    /**
     * @param threshold dynamic acceleration in m/s² above which the phone moves
     */
    public boolean start(float threshold) {
        Settings motionSettings = new Settings(threshold);
        // check settings
        if (!motionSettings.areValid()) {
            return false;
        }

        // already running ?
        if (isRunning) {
            if (motionSettings.equals(settings)) {
                return true;
            }
            stop();
        }

        Log.i(TAG, "Motion detection is started (threshold=" + threshold + ")");
        settings = motionSettings;
        moving = false;

        // get accelerometer and start receiving data; 0.5 is one of AccLowPassFilter's cutoffs
        accelerometer = new Accelerometer();
        if (!accelerometer.startListen(context, SensorManager.SENSOR_DELAY_GAME, WARM_UP_SAMPLES, 0.5)) {
            return false;
        }
        accelerometer.addListener(this);

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "Motion detection is stopped");

        // stop accelerometer. The listener is not removed: stop may run inside this detector's own
        // listener call (a detection that starts a prealarm stops every detector), and removing it
        // while the accelerometer loops over its listeners would throw. That accelerometer is
        // unregistered and dropped anyway.
        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer = null;
        }
        isRunning = false;
        return true;
    }

    @Override
    public void onAccelerometerChanged(AccSample rawSample, AccSample filteredSample, AccSample centripetalSample, AccSample backgroundGravitySample) {
        double motion = Math.sqrt(backgroundGravitySample.getX() * backgroundGravitySample.getX() +
                backgroundGravitySample.getY() * backgroundGravitySample.getY() +
                backgroundGravitySample.getZ() * backgroundGravitySample.getZ());

        // reported once per motion, when it starts
        boolean above = motion > settings.getThreshold();
        if (above && !moving) {
            Log.i(TAG, "Motion is detected");
            synchronized (listeners) {
                for (MotionListener listener : listeners) {
                    listener.onMotionDetected();
                }
            }
        }
        moving = above;
    }

    /**
     * Settings of the motion detector.
     */
    static final class Settings extends PtiDetectorSettings {

        private final float threshold;

        Settings(float threshold) {
            this.threshold = threshold;
        }

        float getThreshold() {
            return threshold;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                b = ((Settings) obj).threshold == threshold;
            }
            return b;
        }

        @Override
        public boolean areValid() {
            return threshold > 0;
        }
    }
}
