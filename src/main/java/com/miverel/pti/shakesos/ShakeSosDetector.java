package com.miverel.pti.shakesos;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

/**
 * Shake SOS detector. A peak is the filtered acceleration magnitude (gravity included) rising
 * above highLevel. A peak within minPeakDistance of the previous one belongs to it; a gap above
 * maxPeakDistance starts a new series; nbPeaks peaks in one series make a shake SOS.
 */
public class ShakeSosDetector extends PtiDetector<ShakeSosSettings, ShakeSosListener> implements AccelerometerListener {
    private static final String TAG = ShakeSosDetector.class.getSimpleName();

    /**
     * Events skipped at start while the 51-tap filters fill, so their zero history makes no peak.
     */
    private static final int WARM_UP_SAMPLES = 51;

    private final Context context;
    private Accelerometer accelerometer;
    private boolean aboveHighLevel;
    private int nbDetectedPeaks;
    private long lastPeakTimestamp;

    public ShakeSosDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns true without restarting when already running with equal settings.
     */
    public boolean start(ShakeSosSettings shakeSosSettings) {
        // check settings
        if (!shakeSosSettings.areValid()) {
            return false;
        }

        // already running ?
        if (isRunning) {
            if (shakeSosSettings.equals(settings)) {
                return true;
            }
            stop();
        }

        Log.i(TAG, "Shake SOS detection is started" +
                " (nbPeaks=" + shakeSosSettings.getNbPeaks() +
                " highLevel=" + shakeSosSettings.getHighLevel() +
                " minPeakDistance=" + shakeSosSettings.getMinPeakDistance() +
                " maxPeakDistance=" + shakeSosSettings.getMaxPeakDistance() + ")");
        settings = shakeSosSettings;
        aboveHighLevel = false;
        nbDetectedPeaks = 0;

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
        Log.i(TAG, "Shake SOS detection is stopped");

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
        long timestamp = filteredSample.getTimestamp();
        double level = Math.sqrt(filteredSample.getX() * filteredSample.getX() +
                filteredSample.getY() * filteredSample.getY() +
                filteredSample.getZ() * filteredSample.getZ());

        // a peak starts when the level crosses highLevel upwards
        boolean above = level > settings.getHighLevel();
        if (above && !aboveHighLevel) {
            onPeak(timestamp);
        }
        aboveHighLevel = above;

        // notify listener(s)
        synchronized (listeners) {
            for (ShakeSosListener listener : listeners) {
                // time, filtered xyz, level, peaks counted in the current series
                listener.onShakeSosLog(timestamp
                        + ";" + filteredSample.getX()
                        + ";" + filteredSample.getY()
                        + ";" + filteredSample.getZ()
                        + ";" + level
                        + ";" + nbDetectedPeaks
                        + "\r\n");
            }
        }
    }

    private void onPeak(long timestamp) {
        if (nbDetectedPeaks > 0) {
            long distance = timestamp - lastPeakTimestamp;
            if (distance < settings.getMinPeakDistance()) {
                // too close: a rebound of the previous peak, which it extends
                lastPeakTimestamp = timestamp;
                return;
            }
            if (distance > settings.getMaxPeakDistance()) {
                // too far: this peak starts a new series
                nbDetectedPeaks = 0;
            }
        }
        nbDetectedPeaks++;
        lastPeakTimestamp = timestamp;

        if (nbDetectedPeaks >= settings.getNbPeaks()) {
            Log.i(TAG, "Shake SOS is detected");
            nbDetectedPeaks = 0;
            synchronized (listeners) {
                for (ShakeSosListener listener : listeners) {
                    listener.onShakeSosDetected();
                }
            }
        }
    }
}
