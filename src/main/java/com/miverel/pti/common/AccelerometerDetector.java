package com.miverel.pti.common;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;

/**
 * Base of the detectors that read the accelerometer (shake, tilt, immobility, motion): checks the
 * settings, keeps running as it is on equal settings, and listens to the accelerometer once the
 * filters' warm-up is skipped.
 */
public abstract class AccelerometerDetector<S extends PtiDetectorSettings, L> extends PtiDetector<S, L> implements AccelerometerListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Events skipped at start while the 51-tap filters fill, so their zero history is not taken
     * for a motion, a peak or a tilt.
     */
    private static final int WARM_UP_SAMPLES = 51;

    protected final Context context;
    private final int sensorDelay;
    private Accelerometer accelerometer;

    protected AccelerometerDetector(Context context, int sensorDelay) {
        this.context = context;
        this.sensorDelay = sensorDelay;
    }

    /**
     * Returns true without restarting when already running with equal settings.
     */
    public boolean start(S newSettings) {
        // check settings
        if (!newSettings.areValid()) {
            return false;
        }

        // already running ?
        if (isRunning) {
            if (newSettings.equals(settings)) {
                return true;
            }
            stop();
        }

        Log.i(TAG, "Detection is started");
        settings = newSettings;
        reset();

        // get accelerometer and start receiving data; 0.5 is one of AccLowPassFilter's cutoffs
        accelerometer = new Accelerometer();
        if (!accelerometer.startListen(context, sensorDelay, WARM_UP_SAMPLES, 0.5)) {
            return false;
        }
        accelerometer.addListener(this);

        isRunning = true;
        return true;
    }

    /**
     * Clears what the last run detected, before a new start.
     */
    protected abstract void reset();

    @Override
    public boolean stop() {
        Log.i(TAG, "Detection is stopped");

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
}
