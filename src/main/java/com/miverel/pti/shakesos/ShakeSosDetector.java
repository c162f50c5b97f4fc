package com.miverel.pti.shakesos;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.AccelerometerDetector;

/**
 * Shake SOS detector. A peak is the filtered acceleration magnitude (gravity included) rising
 * above highLevel. A peak within minPeakDistance of the previous one belongs to it; a gap above
 * maxPeakDistance starts a new series; nbPeaks peaks in one series make a shake SOS.
 */
public class ShakeSosDetector extends AccelerometerDetector<ShakeSosSettings, ShakeSosListener> {
    private static final String TAG = ShakeSosDetector.class.getSimpleName();

    private boolean aboveHighLevel;
    private int nbDetectedPeaks;
    private long lastPeakTimestamp;

    public ShakeSosDetector(Context context) {
        super(context, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void reset() {
        aboveHighLevel = false;
        nbDetectedPeaks = 0;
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
