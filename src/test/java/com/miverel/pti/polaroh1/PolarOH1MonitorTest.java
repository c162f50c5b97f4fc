/*
 * Drives PolarOH1Monitor through the broadcasts BluetoothLEService sends for one device. Setup
 * hands bindService the service's real binder, starts the monitor and sends a connected state.
 * Each test then sends heart-rate, battery or connection broadcasts, idling the main looper after
 * each one. The reported events are appended to one string in order. The heart-rate test checks
 * that each threshold reports once per crossing. The connection test checks that the loss and
 * timeout timers run on the looper clock.
 */
package com.miverel.pti.polaroh1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.miverel.neoprotect.app.App;
import com.miverel.pti.medallion.BluetoothLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PolarOH1MonitorTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Standard GATT characteristic UUIDs: Heart Rate Measurement (0x2A37) and Battery Level
     * (0x2A19).
     */
    private static final String HEART_RATE = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    private final StringBuilder events = new StringBuilder();

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What BluetoothLEService broadcasts for the device: a state, or a notified value. */
    private static void broadcast(String action, String uuid, int... data) {
        // The action carries the device address, as the monitor expects per device. setPackage
        // keeps delivery within the app.
        Intent intent = new Intent(action + ADDRESS).setPackage(App.getContext().getPackageName());
        if (uuid != null) {
            // The values are written as ints and cast to bytes, so the test can write
            // characteristic bytes as plain numbers.
            byte[] value = new byte[data.length];
            for (int i = 0; i < data.length; i++)
                value[i] = (byte) data[i];
            intent.putExtra(BluetoothLEService.EXTRA_UUID, uuid).putExtra(BluetoothLEService.EXTRA_DATA, value);
        }
        App.getContext().sendBroadcast(intent);
        idle(0);
    }

    @Before
    public void startMonitor() {
        // Without this binder, the monitor's bindService to BluetoothLEService would have nothing
        // to connect to.
        shadowOf(App.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(App.getContext(), BluetoothLEService.class),
                Robolectric.setupService(BluetoothLEService.class).onBind(null));
        PolarOH1Monitor monitor = new PolarOH1Monitor(App.getContext());
        monitor.stop();     // safe when never started
        monitor.addListener(new PolarOH1Listener() {
            @Override public void onStressDetected() { events.append("stress "); }
            @Override public void onCardiacArrestDetected() { events.append("cardiac "); }
            @Override public void onPolarOH1Connected() { events.append("connected "); }
            @Override public void onPolarOH1Disconnected() { events.append("disconnected "); }
            @Override public void onPolarOH1Lost() { events.append("lost "); }
            @Override public void onPolarOH1BatteryLow() { events.append("battery "); }
            @Override public void onPolarOH1ConnectionLostTimeout() { events.append("timeout "); }
        });
        assertTrue(monitor.start(ADDRESS, 100, 40, 30000, 10000));
        // Lets the bind complete before the connected state arrives. That state yields the leading
        // "connected" in every expected string.
        idle(0);
        broadcast(BluetoothLEService.ACTION_GATT_CONNECTED, null);
    }

    @Test
    public void heartRateThresholdsAreReportedOncePerCrossing() {
        // Flags byte 0 means an 8-bit heart rate follows.
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 0, 80);
        // 120 reports stress. 130 stays above and adds nothing. 90 drops back below, and 100 then
        // reports again, so a value equal to 100 counts.
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 0, 120);
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 0, 130);
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 0, 90);
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 0, 100);
        // 16-bit format
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 1, 35, 0);
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, HEART_RATE, 1, 30, 0);
        // 50 reports nothing. 15 reports "battery".
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, BATTERY_LEVEL, 50);
        broadcast(BluetoothLEService.ACTION_DATA_AVAILABLE, BATTERY_LEVEL, 15);
        assertEquals("connected stress stress cardiac battery ", events.toString());
    }

    @Test
    public void connectionLossIsReportedThenTimesOutUntilReconnected() {
        // The loss is reported at once, before any timer.
        broadcast(BluetoothLEService.ACTION_GATT_DISCONNECTED, null);
        assertEquals("connected disconnected ", events.toString());
        idle(10);
        assertEquals("connected disconnected lost ", events.toString());
        // a failed attempt changes nothing
        broadcast(BluetoothLEService.ACTION_GATT_DISCONNECTED, null);
        idle(10);
        assertEquals("connected disconnected lost ", events.toString());
        // "timeout" comes 30 s after the first disconnect, so the second disconnect did not
        // restart that timer.
        idle(10);
        assertEquals("connected disconnected lost timeout ", events.toString());
        idle(30);
        broadcast(BluetoothLEService.ACTION_GATT_CONNECTED, null);
        // Once connected again, 60 s pass without a new "lost" or "timeout".
        idle(60);
        assertEquals("connected disconnected lost timeout connected ", events.toString());
        // the next loss is reported again
        broadcast(BluetoothLEService.ACTION_GATT_DISCONNECTED, null);
        // The "lost" delay is again 10 s after the loss.
        idle(10);
        assertEquals("connected disconnected lost timeout connected disconnected lost ", events.toString());
    }
}
