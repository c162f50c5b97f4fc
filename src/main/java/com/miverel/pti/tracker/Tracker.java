package com.miverel.pti.tracker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;

/**
 * Periodic tracking: asks its listeners for a position every time interval, on the main thread.
 */
public class Tracker extends PtiDetector<Tracker.Settings, TrackerListener> {

    private static final String TAG = Tracker.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable trackRunnable = new Runnable() {
        @Override
        public void run() {
            // the next period starts before the listeners run
            handler.postDelayed(this, 1000L * settings.getTimeInterval());
            synchronized (listeners) {
                for (TrackerListener listener : listeners) {
                    listener.onTrackDetected();
                }
            }
        }
    };

    /**
     * @param timeInterval period in s. 0 runs the tracker without any period, as tracking by
     *                     distance alone has no timer here.
     */
    public boolean start(int timeInterval) {
        Settings trackerSettings = new Settings(timeInterval);
        if (!trackerSettings.areValid())
            return false;

        if (isRunning) {
            if (trackerSettings.equals(settings))
                // already running and same settings => nothing to do
                return true;
            else
                // already running but settings change => restart
                stop();
        }

        Log.d(TAG, "Tracker is started (time interval = " + timeInterval + "s)");
        settings = trackerSettings;
        if (timeInterval > 0) {
            // the first position is asked one period after start
            handler.postDelayed(trackRunnable, 1000L * timeInterval);
        }

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        handler.removeCallbacks(trackRunnable);
        // only a running tracker ends
        if (isRunning) {
            Log.d(TAG, "Tracker is stopped");
            isRunning = false;
            synchronized (listeners) {
                for (TrackerListener listener : listeners) {
                    listener.onTrackEnded();
                }
            }
        }
        return true;
    }

    /**
     * Settings of the tracker.
     */
    static final class Settings extends PtiDetectorSettings {

        private final int timeInterval;

        Settings(int timeInterval) {
            this.timeInterval = timeInterval;
        }

        int getTimeInterval() {
            return timeInterval;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                b = ((Settings) obj).timeInterval == timeInterval;
            }
            return b;
        }

        @Override
        public boolean areValid() {
            return timeInterval >= 0;
        }
    }
}
