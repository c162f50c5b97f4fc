package com.miverel.pti.immobility;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

/**
 * Immobility detector. A motion is a background gravity (dynamic acceleration) magnitude above the
 * threshold of the scale; timeout s without motion is an immobility.
 */
public class ImmobilityDetector extends PtiDetector<ImmobilityDetector.Settings, ImmobilityListener> implements AccelerometerListener {
    private static final String TAG = ImmobilityDetector.class.getSimpleName();

    /**
     * Events skipped at start while the 51-tap filters fill, so their zero history is not taken for
     * a motion.
     */
    private static final int WARM_UP_SAMPLES = 51;
    /**
     * Motion threshold in m/s² per scale step: 0.1 * (scale + 1), so 0.3 at the default scale 2,
     * the threshold the prealarm's motion detector uses. A higher scale needs a stronger motion to
     * reset the timer.
     */
    private static final double THRESHOLD_STEP = 0.1;

    private final Context context;
    private Accelerometer accelerometer;
    /**
     * Timestamp (ms) of the last motion, or of the first sample or the last report; 0 before the
     * first sample.
     */
    private long lastMotionTimestamp;

    public ImmobilityDetector(Context context) {
        this.context = context;
    }

    /**
     * @param timeout time in s without motion
     * @param scale   sensitivity scale, from 0
     */
    public boolean start(int timeout, int scale) {
        Settings immobilitySettings = new Settings(timeout, scale);
        // check settings
        if (!immobilitySettings.areValid()) {
            return false;
        }

        // already running ?
        if (isRunning) {
            if (immobilitySettings.equals(settings)) {
                return true;
            }
            stop();
        }

        Log.i(TAG, "Immobility detection is started (timeout=" + timeout + "s scale=" + scale + ")");
        settings = immobilitySettings;
        lastMotionTimestamp = 0;

        // get accelerometer and start receiving data; 0.5 is one of AccLowPassFilter's cutoffs
        accelerometer = new Accelerometer();
        if (!accelerometer.startListen(context, SensorManager.SENSOR_DELAY_NORMAL, WARM_UP_SAMPLES, 0.5)) {
            return false;
        }
        accelerometer.addListener(this);

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "Immobility detection is stopped");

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
