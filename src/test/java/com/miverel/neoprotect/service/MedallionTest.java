/*
 * Checks the paired medallion through the shadow of the GATT client the app opens. start() sets
 * the medallion SOS in the stub server's config, signs in and launches. It also registers a
 * receiver that logs every write echo the app broadcasts into written. connect() offers the
 * service and waits for the set-up writes, press() notifies a button value, and drop() ends the
 * link or fails a reconnection. The tests check the SOS and ALARM_STOP events, the screen states,
 * and the bytes written, in order.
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
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.pti.medallion.BluetoothLEService;
import com.miverel.pti.medallion.MedallionDetector;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** J29: a paired medallion, driven through the GATT client the app opens (ShadowBluetoothGatt). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")  // a tall screen: the whole main screen is laid out
public class MedallionTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Event type numbers as read from nType and server.eventTypes().
     */
    private static final int SOS = 7, ALARM_STOP = 79;

    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    /** What the medallion received, "characteristic=first byte" (fffffff3 = 3), from the write echoes. */
    private final List<String> written = new CopyOnWriteArrayList<>();
    /**
     * Built by the last connect(); press() and the write test take characteristics from it, so
     * they need a connect() first.
     */
    private BluetoothGattService service;

    private static UUID uuid(int n) {
        // uuid(3) gives fffffff3-00f7-4000-b000-000000000000; the digit n sits at index 7, which
        // the receiver in start() reads back.
        return UUID.fromString("fffffff" + n + "-00f7-4000-b000-000000000000");
    }

    /** The GATT client the app opened last for the medallion. */
    private static BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The medallion comes in range: its service (characteristics 2 to 5) is found and set up. */
    private void connect() {
        service = new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n = 2; n <= 5; n++) {
            // Characteristics 2 to 5 are writable and notify, each with the standard 0x2902 client
            // configuration descriptor.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(n),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(c);
        }
        // Emptied before the link comes up, so earlier echoes cannot satisfy the set-up wait.
        written.clear();
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(gatt()).notifyConnection(ADDRESS);
        // set up in turn (200 ms apart): verification, pending alert acknowledged then cleared, detection on
        assertTrue(Host.runUntil(() -> written.containsAll(Arrays.asList("5=-128", "3=1", "3=0", "2=2")), Duration.ofSeconds(5)));
    }

    /** The link drops, or a reconnection attempt fails (GATT error 133). */
    private static void drop() {
        // A connected client gets a normal disconnection; a client that is already down gets a
        // state change with status 133 through the app's own callback, as a failed attempt reports
        // it.
        if (shadowOf(gatt()).isConnected()) shadowOf(gatt()).notifyDisconnection(ADDRESS);
        else shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        Host.run(Duration.ofMillis(200));
    }

    private void press(int value) {
        // Button values arrive on characteristic 4; in these tests 3 raises the SOS, while 1 and 2
        // raise none.
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid(4));
        c.setValue(new byte[] {(byte) value});
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c, new byte[] {(byte) value});
        Host.step();
    }

    private int count(int type) {
        return Collections.frequency(server.eventTypes(), type);
    }

    private String lastSos() {
        List<JsonObject> events = server.events();
        // Scans newest first and returns the last SOS's sMetaData as JSON text, or an empty string
        // with no SOS, so a contains check then fails.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).get("nType").getAsInt() == SOS) return events.get(i).get("sMetaData").toString();
        return "";
    }

    /**
     * Allows 2 attempts before a loss SOS and an alarm timeout of 1, which the test waits out in
     * 61 s. The medallion is stored before launch so the app connects at start. The receiver is
     * registered after launch on the data action suffixed with the address.
     */
    private void start(boolean alarm, boolean lossSos) {
        JsonObject medallion = server.config().getAsJsonObject("sos").getAsJsonObject("medallion");
        medallion.addProperty("enable", true);
        medallion.addProperty("connectionLossSos", lossSos);
        medallion.addProperty("attemptsConnectionBeforeSos", 2);
        server.config().getAsJsonObject("alarm").addProperty("enable", alarm);
        server.config().getAsJsonObject("alarm").addProperty("timeout", 1);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Preferences.setMedallionSos(Host.app(), ADDRESS);  // as the scan screen stores the paired medallion
        Host.launch();
        Host.run(Duration.ofMillis(500));
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String uuid = intent.getStringExtra(BluetoothLEService.EXTRA_UUID);
                // Records the digit n of the UUID and the first byte as a signed value, so bytes
                // above 127 appear negative.
                written.add(uuid.charAt(7) + "=" + intent.getByteArrayExtra(BluetoothLEService.EXTRA_DATA)[0]);
            }
        }, new IntentFilter(BluetoothLEService.ACTION_DATA_AVAILABLE + ADDRESS), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void theButtonRaisesAnSosAcknowledgedOnTheMedallionAtAlarmEnd() {
        start(true, false);
        assertTrue(Host.shows(R.string.not_connected));
        connect();
        assertTrue(Host.shows(R.string.connected));

        press(3);
        assertTrue(Host.runUntil(() -> count(SOS) == 1, Duration.ofSeconds(10)));
        assertTrue(lastSos().contains(Host.app().getString(R.string.sos_by_medallion)));

        written.clear();
        Host.advance(Duration.ofSeconds(61));  // alarm.timeout: 1 min
        // Alarm end must send ALARM_STOP once and write 1 to characteristic 3, the value also
        // written to acknowledge at connection.
        assertTrue(Host.runUntil(() -> count(ALARM_STOP) == 1 && written.contains("3=1"), Duration.ofSeconds(10)));
    }

    @Test
    public void otherButtonValuesAndLossesRaiseNothingWithoutConnectionLossSos() {
        start(false, false);
        connect();
        press(1);
        press(2);
        // The first drop ends the link and the next two are failed attempts; without
        // connectionLossSos none of them raises an SOS.
        drop();
        drop();
        drop();
        Host.run(Duration.ofSeconds(1));
        assertEquals(0, count(SOS));
        assertTrue(Host.shows(R.string.medallion_disconnected));
    }

    @Test
    public void lossRaisesAnSosAtTheConfiguredAttemptCountedSinceTheLastConnection() {
        start(false, true);
        connect();
        drop();
        assertTrue(Host.shows(R.string.not_connected));
        assertTrue(Host.shows(R.string.medallion_disconnected));
        connect();  // back in range: the count starts again
        assertFalse(Host.shows(R.string.medallion_disconnected));
        // Only the first attempt since the reconnection, below the 2 configured.
        drop();
        Host.run(Duration.ofSeconds(1));
        assertEquals(0, count(SOS));

        drop();  // the reconnection attempt fails: second attempt
        assertTrue(Host.runUntil(() -> count(SOS) == 1, Duration.ofSeconds(10)));
        assertTrue(lastSos().contains(Host.app().getString(R.string.sos_by_medallion_lost)));
        // A third failed attempt must not send another SOS.
        drop();
        Host.run(Duration.ofSeconds(1));
        assertEquals(1, count(SOS));
    }

    @Test
    public void twoWritesQueuedForOneCharacteristicEachSendTheirOwnBytes() {
        start(false, false);
        connect();
        // A one-slot array lets the anonymous connection hand the bound service back.
        BluetoothLEService[] ble = new BluetoothLEService[1];
        Host.app().bindService(new Intent(Host.app(), BluetoothLEService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ble[0] = ((BluetoothLEService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the binding so ble[0] is set before the writes.
        Host.step();
        written.clear();
        ble[0].writeCharacteristic(gatt(), service.getCharacteristic(uuid(2)), new byte[] {5});
        // Two writes queued back to back on one characteristic; the echoes must carry 5 then 6,
        // each its own bytes.
        ble[0].writeCharacteristic(gatt(), service.getCharacteristic(uuid(2)), new byte[] {6});
        assertTrue(Host.runUntil(() -> written.size() == 2, Duration.ofSeconds(5)));
        assertEquals(Arrays.asList("2=5", "2=6"), written);
    }

    @Test
    public void stopIsHarmlessBeforeAStartAndAfterAStop() {
        // Used alone, without the service or a GATT client; stop returns true before any start,
        // after a start, and when repeated.
        MedallionDetector detector = new MedallionDetector(Host.app());
        assertTrue(detector.stop());
        assertTrue(detector.start(ADDRESS));
        assertTrue(detector.stop());
        assertTrue(detector.stop());
    }
}
