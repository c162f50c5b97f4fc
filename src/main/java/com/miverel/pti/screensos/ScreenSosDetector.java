package com.miverel.pti.screensos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;

import java.util.ArrayDeque;

/**
 * Screen SOS detector. Each press of the power button turns the screen on or off; counter presses
 * within timeout ms make a screen SOS.
 */
public class ScreenSosDetector extends PtiDetector<ScreenSosDetector.Settings, ScreenSosListener> {

    private static final String TAG = ScreenSosDetector.class.getSimpleName();

    private final Context context;
    private ScreenOnOffReceiver screenOnOffReceiver;
    /**
     * elapsedRealtime of the presses still within the timeout, oldest first.
     */
    private final ArrayDeque<Long> pressTimestamps = new ArrayDeque<>();

    public ScreenSosDetector(Context context) {
        this.context = context;
    }

    /**
     * @param counter number of presses making a screen SOS
     * @param timeout time in ms within which these presses must fall
     */
    public boolean start(int counter, int timeout) {
        Settings screenSosSettings = new Settings(counter, timeout);
        if (!screenSosSettings.areValid())
            return false;

        if (isRunning) {
            if (screenSosSettings.equals(settings))
                // already running and same settings => nothing to do
                return true;
            else
                // already running but settings change => restart
                stop();
        }

        Log.d(TAG, "Screen SOS detection is started (counter = " + counter + ", timeout = " + timeout + "ms)");
        settings = screenSosSettings;
        pressTimestamps.clear();

        // Screen on/off broadcasts are delivered only to receivers registered at runtime.
        screenOnOffReceiver = new ScreenOnOffReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenOnOffReceiver, filter);

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "Screen SOS detection is stopped");

        if (screenOnOffReceiver != null) {
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }
        isRunning = false;
        return true;
    }

    /**
     * Receiver to manage Screen ON/OFF
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long now = SystemClock.elapsedRealtime();
            pressTimestamps.addLast(now);
            // forget the presses older than the timeout
            while (now - pressTimestamps.peekFirst() > settings.getTimeout()) {
                pressTimestamps.removeFirst();
            }

            if (pressTimestamps.size() >= settings.getCounter()) {
                Log.d(TAG, "Screen SOS is detected");
                pressTimestamps.clear();
                synchronized (listeners) {
                    for (ScreenSosListener listener : listeners) {
                        listener.onScreenSosDetected();
                    }
                }
            }
        }
    }

    /**
     * Settings of the screen SOS detector.
     */
    static final class Settings extends PtiDetectorSettings {

        private final int counter;
        private final int timeout;

        Settings(int counter, int timeout) {
            this.counter = counter;
            this.timeout = timeout;
        }

        int getCounter() {
            return counter;
        }

        int getTimeout() {
            return timeout;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                Settings otherSettings = (Settings) obj;
                b = (otherSettings.counter == counter) && (otherSettings.timeout == timeout);
            }
            return b;
        }

        @Override
        public boolean areValid() {
            return (counter > 0) && (timeout > 0);
        }
    }
}
