/*
 * Checks how the app handles a paired heart rate monitor, from its heart rate and battery values
 * to the loss of its link. Each test enables the smartband SOS in the stub server's config, signs
 * in, and stores the monitor as paired before launch. It then plays the monitor's side through the
 * shadow of the GATT client the app opened. connect() offers the services and reports the link up,
 * and notify() feeds values into the app's GATT callback. The assertions read the events the stub
 * server received and the strings on screen, with time driven by Host.run and Host.advance.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.PrealarmActivity;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J30: a paired Polar OH1 heart rate monitor, driven through the GATT client the app opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")  // a tall screen: the whole main screen is laid out
public class HeartMonitorTest {
    private static final String ADDRESS = "A0:9E:1A:12:34:56";
    /**
     * Event type numbers as they appear in the server's events; only SOS events are matched on
     * nType, and each carries its reason in sMetaData.sos.
     */
    private static final int SOS = 7, PREALARM_SOS = 64, BATT_LOW_MEDAL = 51;
    /**
     * Bluetooth SIG assigned numbers of the Heart Rate Measurement and Battery Level
     * characteristics, widened to full UUIDs by uuid().
     */
    private static final UUID HEART_RATE = uuid(0x2a37), BATTERY_LEVEL = uuid(0x2a19);

    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    /**
     * Filled by the last connect(); notify() looks its characteristic up here, so it does nothing
     * before a connect().
     */
    private final List<BluetoothGattService> services = new ArrayList<>();

    private static UUID uuid(int n) {
        // Places a 16-bit assigned number in the Bluetooth base UUID, so 0x2a37 gives
        // 00002a37-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
    }

    private static BluetoothGatt gatt() {
        // Takes the newest client for the address, since the app may open another one when it
        // reconnects; with none opened yet, get(-1) throws.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The monitor comes in range with its Heart Rate (180D) and Battery (180F) services. */
    private void connect() {
        // Cleared so a second connect() cannot leave services from the earlier link for notify()
        // to use.
        services.clear();
        int[][] ids = {{0x180d, 0x2a37}, {0x180f, 0x2a19}};
        for (int[] id : ids) {
            BluetoothGattService s = new BluetoothGattService(uuid(id[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Notify-only characteristics, each with the 0x2902 client configuration descriptor
            // the app writes to turn notifications on.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id[1]), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
            s.addCharacteristic(c);
            services.add(s);
            // Added to the current client before the connection is reported, so the app's service
            // discovery finds both services.
            shadowOf(gatt()).addDiscoverableService(s);
        }
        shadowOf(gatt()).notifyConnection(ADDRESS);
        Host.run(Duration.ofMillis(1000));  // the notification set-up, queued 200 ms apart
    }

    /** The monitor notifies a value. */
    private void notify(UUID uuid, int... data) {
        byte[] value = new byte[data.length];
        // Each int keeps only its low 8 bits.
        for (int i = 0; i < data.length; i++) value[i] = (byte) data[i];
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            // Each UUID belongs to one service here, so the callback fires once, and an unknown
            // UUID fires nothing.
            if (c == null) continue;
            c.setValue(value);
            shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c, value);
        }
        Host.run(Duration.ofMillis(200));
    }

    /** The reason of each SOS the server received, in order. */
    private List<String> sosReasons() {
        // Reads every event received so far, so the n-th reason is that of the n-th SOS in the
        // whole test.
        List<String> reasons = new ArrayList<>();
        for (JsonObject e : server.events())
            if (e.get("nType").getAsInt() == SOS) reasons.add(e.getAsJsonObject("sMetaData").get("sos").getAsString());
        return reasons;
    }

    private boolean sosFor(int reason, int count) {
        // Waits up to 10 s of host time for exactly count SOS events, the last one carrying the
        // text of the string resource reason; an extra SOS or another reason keeps it false.
        return Host.runUntil(() -> sosReasons().size() == count
                && sosReasons().get(count - 1).equals(Host.app().getString(reason)), Duration.ofSeconds(10));
    }

    /**
     * Sets the SOS thresholds before install and sign-in, so the app gets them with its config:
     * 120 bpm is above threshold 100, 30 below thresholdCardiacArrest 40. A loss raises an SOS
     * after 2 attempts only when lossSos is set. The monitor is stored before launch, so the app
     * connects to it at start.
     */
    private void start(String name, boolean lossSos) {
        JsonObject smartband = server.config().getAsJsonObject("sos").getAsJsonObject("smartband");
        smartband.addProperty("enable", true);
        smartband.addProperty("connectionLossSos", lossSos);
        smartband.addProperty("threshold", 100);
        smartband.addProperty("thresholdCardiacArrest", 40);
        smartband.addProperty("attemptsConnectionBeforeSos", 2);
        server.config().getAsJsonObject("alarm").addProperty("enable", false);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Preferences.setNameSmartbandSos(Host.app(), name);  // as the scan screen stores the paired monitor
        Preferences.setSmartbandSos(Host.app(), ADDRESS);
        Host.launch();
        Host.run(Duration.ofMillis(500));
    }

    @Test
    public void stressCardiacArrestLossAndLowBatteryReachTheServer() {
        start("Polar OH1 1A2B3C4D", true);
        assertTrue(Host.shows(R.string.not_connected));
        connect();
        assertTrue(Host.shows(R.string.connected));

        // A flags byte of 0 means the rate is the single byte after it: 120 bpm.
        notify(HEART_RATE, 0, 120);
        assertTrue(sosFor(R.string.sos_by_stress, 1));
        // A battery level of 15 %, which must reach the server as a BATT_LOW_MEDAL event.
        notify(BATTERY_LEVEL, 15);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(BATT_LOW_MEDAL), Duration.ofSeconds(10)));

        notify(HEART_RATE, 0, 30);  // under 40 bpm: a cardiac arrest, with a prealarm first
        assertEquals(PrealarmActivity.class, Host.top().getClass());
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(PREALARM_SOS), Duration.ofSeconds(10)));
        // No one answers the prealarm, so after 31 s it becomes the second SOS.
        Host.advance(Duration.ofSeconds(31));
        assertTrue(sosFor(R.string.sos_by_cardiac_arrest, 2));

        shadowOf(gatt()).notifyDisconnection(ADDRESS);
        Host.run(Duration.ofMillis(200));
        assertTrue(Host.shows(R.string.not_connected));
        assertFalse(Host.shows(R.string.smartband_disconnected));  // not yet an error
        Host.advance(Duration.ofSeconds(10));  // not back after a retry period: lost
        Host.run(Duration.ofMillis(200));
        assertTrue(Host.shows(R.string.smartband_disconnected));
        // The first 10 s only showed the loss; this second period completes the 2 attempts and
        // sends the third SOS.
        Host.advance(Duration.ofSeconds(10));  // 2 attempts of 10 s
        assertTrue(sosFor(R.string.sos_by_smartband_lost, 3));
    }

    @Test
    public void withoutConnectionLossSosALostPolarSenseIsOnlyShown() {
        start("Polar Sense 5E6F7A8B", false);
        connect();
        // connectionLossSos is off here, so 60 s without the monitor may show the loss but must
        // send no SOS.
        shadowOf(gatt()).notifyDisconnection(ADDRESS);
        Host.advance(Duration.ofSeconds(60));
        Host.run(Duration.ofMillis(200));
        assertTrue(Host.shows(R.string.smartband_disconnected));
        assertEquals(0, sosReasons().size());
    }
}
