package com.miverel.pti.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;

/**
 * Battery monitor. It follows the sticky ACTION_BATTERY_CHANGED broadcast and reports the level
 * falling to the low level, the battery becoming full and the power being plugged or unplugged.
 */
public class BatteryMonitor extends PtiDetector<BatteryMonitor.Settings, BatteryListener> {

    private static final String TAG = BatteryMonitor.class.getSimpleName();

    private final Context context;
    private BatteryReceiver batteryReceiver;
    private int batteryLevelPercent;
    private boolean plugged;
    private boolean low;
    private boolean full;

    public BatteryMonitor(Context context) {
        this.context = context;
    }

    /**
     * @param lowLevel level in % at or below which the battery is low
     */
    public boolean start(int lowLevel) {
        Settings batterySettings = new Settings(lowLevel);
        if (!batterySettings.areValid())
            return false;

        if (isRunning) {
            if (batterySettings.equals(settings))
                // already running and same settings => nothing to do
                return true;
            else
                // already running but settings change => restart
                stop();
        }

        Log.d(TAG, "Battery monitor is started (low level = " + lowLevel + "%)");
        settings = batterySettings;

        // The sticky broadcast, read before the receiver exists, sets the state found at start
        // without reporting it, so isPlugged is right as soon as start returns. The receiver then
        // gets the same broadcast again, which reports nothing.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, filter);
        if (batteryStatus != null) {
            batteryLevelPercent = getLevelPercent(batteryStatus);
            plugged = isPlugged(batteryStatus);
            low = batteryLevelPercent <= lowLevel;
            full = isFull(batteryStatus);
        }
        // ACTION_BATTERY_CHANGED is a protected system broadcast, so no export flag is needed.
        batteryReceiver = new BatteryReceiver();
        context.registerReceiver(batteryReceiver, filter);

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "Battery monitor is stopped");

        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        isRunning = false;
        return true;
    }

    /**
     * Whether the phone is on a charger, as last broadcast; false before the first start.
     */
    public boolean isPlugged() {
        return plugged;
    }

    private static int getLevelPercent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level * 100 / scale;
    }

    private static boolean isPlugged(Intent intent) {
        // 0 means on battery; any other value names the charger type
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static boolean isFull(Intent intent) {
        return intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Receiver of the battery changes. Each state is compared with the previous one, so a
     * repeated broadcast reports nothing. The state is updated before the listeners run, because
     * they read isPlugged (the service restarts its detectors on power disconnection).
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newLevelPercent = getLevelPercent(intent);
            boolean newLow = newLevelPercent <= settings.getLowLevel();
            boolean newFull = isFull(intent);
            boolean newPlugged = isPlugged(intent);

            boolean levelChanged = newLevelPercent != batteryLevelPercent;
            boolean becameLow = newLow && !low;
            boolean becameFull = newFull && !full;
            boolean pluggedChanged = newPlugged != plugged;
            batteryLevelPercent = newLevelPercent;
            low = newLow;
            full = newFull;
            plugged = newPlugged;

            synchronized (listeners) {
                for (BatteryListener listener : listeners) {
                    if (pluggedChanged) {
                        if (newPlugged)
                            listener.onPowerConnected();
                        else
                            listener.onPowerDisconnected();
                    }
                    if (levelChanged)
                        listener.onBatteryChanged(newLevelPercent);
                    if (becameLow)
                        listener.onBatteryLow();
                    if (becameFull)
                        listener.onBatteryFull();
                }
            }
        }
    }

    /**
     * Settings of the battery monitor.
     */
    static final class Settings extends PtiDetectorSettings {

        private final int lowLevel;

        Settings(int lowLevel) {
            this.lowLevel = lowLevel;
        }

        int getLowLevel() {
            return lowLevel;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                b = ((Settings) obj).lowLevel == lowLevel;
            }
            return b;
        }

        @Override
        public boolean areValid() {
            return (lowLevel >= 0) && (lowLevel <= 100);
        }
    }
}
