package com.miverel.pti.immobility;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.PtiDetectorSettings;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.AccelerometerDetector;

/**
 * Immobility detector. A motion is a background gravity (dynamic acceleration) magnitude above the
 * threshold of the scale; timeout s without motion is an immobility.
 */
public class ImmobilityDetector extends AccelerometerDetector<ImmobilityDetector.Settings, ImmobilityListener> {
    private static final String TAG = ImmobilityDetector.class.getSimpleName();

    /**
     * Motion threshold in m/s² per scale step: 0.1 * (scale + 1), so 0.3 at the default scale 2,
     * the threshold the prealarm's motion detector uses. A higher scale needs a stronger motion to
     * reset the timer.
     */
    private static final double THRESHOLD_STEP = 0.1;

    /**
     * Timestamp (ms) of the last motion, or of the first sample or the last report; 0 before the
     * first sample.
     */
    private long lastMotionTimestamp;

    public ImmobilityDetector(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * @param timeout time in s without motion
     * @param scale   sensitivity scale, from 0
     */
    public boolean start(int timeout, int scale) {
        return start(new Settings(timeout, scale));
    }

    @Override
    protected void reset() {
        lastMotionTimestamp = 0;
    }

    @Override
    public void onAccelerometerChanged(AccSample rawSample, AccSample filteredSample, AccSample centripetalSample, AccSample backgroundGravitySample) {
        long timestamp = backgroundGravitySample.getTimestamp();
        double motion = Math.sqrt(backgroundGravitySample.getX() * backgroundGravitySample.getX() +
                backgroundGravitySample.getY() * backgroundGravitySample.getY() +
                backgroundGravitySample.getZ() * backgroundGravitySample.getZ());

        // any motion restarts the timer, and so does the first sample
        if (lastMotionTimestamp == 0 || motion > THRESHOLD_STEP * (settings.getScale() + 1)) {
            lastMotionTimestamp = timestamp;
            return;
        }

        if (timestamp - lastMotionTimestamp >= 1000L * settings.getTimeout()) {
            Log.i(TAG, "Immobility is detected");
            lastMotionTimestamp = timestamp;
            synchronized (listeners) {
                for (ImmobilityListener listener : listeners) {
                    listener.onImmobilityDetected();
                }
            }
        }
    }

    /**
     * Settings of the immobility detector.
     */
    static final class Settings extends PtiDetectorSettings {

        private final int timeout;
        private final int scale;

        Settings(int timeout, int scale) {
            this.timeout = timeout;
            this.scale = scale;
        }

        int getTimeout() {
            return timeout;
        }

        int getScale() {
            return scale;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                Settings otherSettings = (Settings) obj;
                b = (otherSettings.timeout == timeout) && (otherSettings.scale == scale);
            }
            return b;
        }

        @Override
        public boolean areValid() {
            return (timeout > 0) && (scale >= 0);
        }
    }
}
