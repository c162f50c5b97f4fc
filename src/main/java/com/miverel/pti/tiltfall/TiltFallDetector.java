package com.miverel.pti.tiltfall;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.PtiDetectorSettings;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.AccelerometerDetector;

/**
 * Tilt fall detector (loss of verticality). The tilt is the angle between the gravity vector (the
 * centripetal sample) and the phone's y axis, 0° for a phone held upright in portrait. A tilt above
 * the threshold that lasts the whole duration is a fall.
 */
public class TiltFallDetector extends AccelerometerDetector<TiltFallDetector.Settings, TiltFallListener> {
    private static final String TAG = TiltFallDetector.class.getSimpleName();

    /**
     * Timestamp (ms) of the first tilted sample of the current tilt, 0 while upright.
     */
    private long tiltStartTimestamp;
    private boolean tiltFallDetected;

    public TiltFallDetector(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * @param threshold tilt angle in degrees
     * @param duration  time in s the tilt must last
     */
    public boolean start(int threshold, int duration) {
        return start(new Settings(threshold, duration));
    }

    @Override
    protected void reset() {
        tiltStartTimestamp = 0;
        tiltFallDetected = false;
    }

    @Override
    public void onAccelerometerChanged(AccSample rawSample, AccSample filteredSample, AccSample centripetalSample, AccSample backgroundGravitySample) {
        long timestamp = centripetalSample.getTimestamp();
        double gravity = Math.sqrt(centripetalSample.getX() * centripetalSample.getX() +
                centripetalSample.getY() * centripetalSample.getY() +
                centripetalSample.getZ() * centripetalSample.getZ());
        // no direction without gravity (e.g. during a free fall)
        if (gravity == 0) {
            return;
        }
        double angle = Math.toDegrees(Math.acos(centripetalSample.getY() / gravity));

        if (angle <= settings.getThreshold()) {
            // upright again: the next tilt can be reported
            tiltStartTimestamp = 0;
            tiltFallDetected = false;
            return;
        }

        if (tiltStartTimestamp == 0) {
            tiltStartTimestamp = timestamp;
        }
        if (!tiltFallDetected && timestamp - tiltStartTimestamp >= 1000L * settings.getDuration()) {
            Log.i(TAG, "Tilt fall is detected (angle=" + angle + "°)");
            tiltFallDetected = true;
            synchronized (listeners) {
                for (TiltFallListener listener : listeners) {
                    listener.onTiltFallDetected();
                }
            }
        }
    }

    /**
     * Settings of the tilt fall detector.
     */
    static final class Settings extends PtiDetectorSettings {

        private final int threshold;
        private final int duration;

        Settings(int threshold, int duration) {
            this.threshold = threshold;
            this.duration = duration;
        }

        int getThreshold() {
            return threshold;
        }

        int getDuration() {
            return duration;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                Settings otherSettings = (Settings) obj;
                b = (otherSettings.threshold == threshold) && (otherSettings.duration == duration);
            }
            return b;
        }

        @Override
        public boolean areValid() {
            // beyond 180° the phone can never be tilted enough
            return (threshold >= 0) && (threshold < 180) && (duration >= 0);
        }
    }
}
