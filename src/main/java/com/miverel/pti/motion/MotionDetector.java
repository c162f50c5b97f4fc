/*
 * Reports the start of each motion from accelerometer samples. Each sample's background gravity
 * vector is reduced to its magnitude and compared with the threshold given to start. Listeners
 * hear only on a sample that rises above it. The moving flag carries the previous sample's result
 * between calls, and reset clears it so the next sample above reports again.
 */
package com.miverel.pti.motion;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.PtiDetectorSettings;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.AccelerometerDetector;

/**
 * Motion detector. A motion starts when the background gravity (dynamic acceleration) magnitude
 * rises above the threshold.
 */
public class MotionDetector extends AccelerometerDetector<MotionDetector.Settings, MotionListener> {
    private static final String TAG = MotionDetector.class.getSimpleName();

    /**
     * True when the previous sample was above the threshold, which keeps a continuing motion from
     * being reported twice.
     */
    private boolean moving;

    public MotionDetector(Context context) {
        super(context, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * @param threshold dynamic acceleration in m/s² above which the phone moves
     */
    public boolean start(float threshold) {
        return start(new Settings(threshold));
    }

    @Override
    protected void reset() {
        moving = false;
    }

    @Override
    public void onAccelerometerChanged(AccSample rawSample, AccSample filteredSample, AccSample centripetalSample, AccSample backgroundGravitySample) {
        double motion = Math.sqrt(backgroundGravitySample.getX() * backgroundGravitySample.getX() +
                backgroundGravitySample.getY() * backgroundGravitySample.getY() +
                backgroundGravitySample.getZ() * backgroundGravitySample.getZ());

        // reported once per motion, when it starts
        boolean above = motion > settings.getThreshold();
        // With threshold 0.3, magnitudes 0.1, 0.5, 0.6, 0.2, 0.4 report at 0.5 and at 0.4, but not
        // at 0.6.
        if (above && !moving) {
            Log.i(TAG, "Motion is detected");
            synchronized (listeners) {
                for (MotionListener listener : listeners) {
                    listener.onMotionDetected();
                }
            }
        }
        // Updated after notifying, so any sample at or below the threshold rearms the report.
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
