/*
 * Robolectric tests of battery handling. Sticky ACTION_BATTERY_CHANGED broadcasts are sent before
 * or after launch, and the event type numbers the stub server receives are checked. Flat
 * accelerometer samples are pushed straight to the sensor listeners to see whether the immobility
 * and tilt detectors fire while charging. start() sets short detector timings, so ten seconds of
 * samples cross them.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** J31: battery broadcasts become events; charging stops the immobility and tilt detectors. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    /**
     * These are event type numbers as they appear in server.eventTypes().
     */
    private static final int FALL = 2, BATT_LOW = 6, IMMOBILITY = 9, BATT_POWER_OK = 14, BATT_POWER_NOK = 15, BATT_FULL = 16;

    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    /**
     * This is the sensor clock in ms, kept across lieStill calls so timestamps keep rising. It
     * starts at elapsedRealtime on first use.
     */
    private long sampleTime;

    /** What the system broadcasts (sticky) on each battery change. */
    private static void battery(int level, int plugged, int status) {
        // The broadcast is sticky, so a receiver registered later, as when battery() runs before
        // start(), still gets this state.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status));
        Host.step();
    }

    /** The phone lies still and flat on a table for this long (accelerometer at 20 Hz). */
    private void lieStill(int seconds) {
        SensorManager manager = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sampleTime == 0) sampleTime = SystemClock.elapsedRealtime();
        // There are 20 samples per second, 50 ms apart, so lieStill(10) sends 200 of them.
        // Timestamps are in ns, hence ms × 1,000,000.
        for (int i = 0; i < seconds * 20; i++) {
            sampleTime += 50;
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {0, 0, 9.81f}).setTimestamp(sampleTime * 1000000).build());
        }
        // Lets the app handle the samples before the caller checks events.
        Host.run(Duration.ofMillis(300));
    }

    /**
     * Immobility fires after 5 s still, tilt after 3 s, and tilt never while charging. Prealarm
     * duration is 0 and the alarm is off, and the tests check only events.
     */
    private void start(boolean tilt, boolean immobilityWhenCharging) {
        JsonObject config = server.config();
        config.getAsJsonObject("immobility").addProperty("enable", true);
        config.getAsJsonObject("immobility").addProperty("timeout", 5);
        config.getAsJsonObject("immobility").addProperty("enableWhenCharging", immobilityWhenCharging);
        JsonObject tiltConfig = config.getAsJsonObject("fall").getAsJsonObject("tilt");
        tiltConfig.addProperty("enable", tilt);
        tiltConfig.addProperty("duration", 3);
        tiltConfig.addProperty("enableWhenCharging", false);
        config.getAsJsonObject("prealarm").addProperty("duration", 0);
        config.getAsJsonObject("alarm").addProperty("enable", false);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        Host.run(Duration.ofMillis(500));
    }

    /**
     * True only when every given type has arrived within 10 s.
     */
    private boolean received(Integer... types) {
        return Host.runUntil(() -> server.eventTypes().containsAll(Arrays.asList(types)), Duration.ofSeconds(10));
    }

    @Test
    public void batteryChangesAreSentAndChargingPausesImmobility() {
        battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start(false, false);

        battery(50, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(received(BATT_POWER_OK));
        // 10 s still is twice the 5 s timeout, yet no IMMOBILITY arrives while plugged in with
        // enableWhenCharging false.
        lieStill(10);  // twice the immobility timeout, while charging
        battery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(received(BATT_FULL));
        assertFalse(server.eventTypes().contains(IMMOBILITY));

        battery(100, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(received(BATT_POWER_NOK));
        battery(20, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(received(BATT_LOW));
        // The same 10 s unplugged now gives IMMOBILITY.
        lieStill(10);  // unplugged: immobility is watched again
        assertTrue(received(IMMOBILITY));
    }

    @Test
    public void onChargeFromTheStartTiltIsOffAndImmobilityStaysWhenEnabledWhenCharging() {
        // Charging is already sticky before launch, so tilt starts off and immobility starts on.
        battery(80, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
        start(true, true);
        lieStill(10);  // flat: tilted past 45° for 3 s, and still for 5 s
        assertTrue(received(IMMOBILITY));
        List<Integer> types = server.eventTypes();
        assertFalse(types.contains(FALL));
        assertFalse(types.contains(BATT_POWER_OK));  // the state at start is not a change
    }
}
