/*
 * Checks that BatteryMonitor takes the battery state at start without reporting it, then reports
 * unplugging, low level, plugging and full charge once per change. The battery helper posts a
 * sticky ACTION_BATTERY_CHANGED broadcast and idles the main looper, so the monitor has handled
 * each state before the next line runs. Every reported event is appended to one string, so a
 * single assertEquals checks both which callbacks ran and their order.
 */
package com.miverel.pti.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.miverel.neoprotect.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {

    private final StringBuilder events = new StringBuilder();

    /**
     * Scale is fixed at 100, so level is already a percent. The broadcast is sticky so that
     * start() can read the last state.
     */
    private static void battery(int level, int plugged, int status) {
        App.getContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status));
        // The receiver runs on the main looper; without this idle, the isPlugged checks right
        // after would still see the previous state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowFullAndPluggedChangesAreReportedOnce() {
        final BatteryMonitor monitor = new BatteryMonitor(App.getContext());
        monitor.stop();     // safe when never started
        monitor.addListener(new BatteryListener() {
            @Override
            public void onBatteryLow() {
                events.append("low ");
            }

            @Override
            public void onBatteryFull() {
                events.append("full ");
            }

            @Override
            public void onBatteryChanged(int batteryLevelPercent) {
            }

            @Override
            public void onPowerConnected() {
                events.append("plugged ");
            }

            // The expected "unplugged" at the first event check means isPlugged must already be
            // false when this callback runs.
            @Override
            public void onPowerDisconnected() {
                // the service restarts its detectors here, reading isPlugged
                events.append(monitor.isPlugged() ? "unplugged(still plugged) " : "unplugged ");
            }
        });
        // Plugged on AC at 50 % before start, so the first unplugged broadcast is a real change.
        battery(50, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);

        // the state at start is known at once and not reported
        assertTrue(monitor.start(20));
        assertTrue(monitor.isPlugged());
        // Any callback that start posted would run here, and the empty string shows that none
        // reports the initial state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", events.toString());

        battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(monitor.isPlugged());
        battery(21, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // 21 gives nothing and 20 gives low, so the level counts as low when it equals start's 20.
        battery(20, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("unplugged low ", events.toString());
        // Still low at 15, and no second "low" appears.
        battery(15, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(15, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL);
        // A repeated full state adds no second "full".
        battery(100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("unplugged low plugged full ", events.toString());
    }
}
