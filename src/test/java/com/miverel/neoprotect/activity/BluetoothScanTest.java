/*
 * Checks the BLE scan screen reached from the main screen's menu. Scan results are delivered
 * straight to the LE scan callbacks the screen registered. The tests check which devices get
 * listed, that tapped rows are stored as medallion or smartband, and that the delete action clears
 * them. One test covers a phone without BLE, which leaves the main screen on top with a toast.
 * Another checks that a scan stopped and started again still lasts its own ten seconds.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

/** J15: the BLE scan screen from the menu lists the supported devices and pairs the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // The medallion SOS is switched on in the served configuration before each test.
        server.config().getAsJsonObject("sos").getAsJsonObject("medallion").addProperty("enable", true);
    }

    /** Picks the scan item of the main screen's menu; returns the main screen. */
    private Activity pickScan(boolean ble) {
        Activity main = MenuScreensTest.mainScreen(server);
        // The BLE feature flag is set before the menu item is picked, so the scan screen sees the
        // chosen value when it starts.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        MenuScreensTest.select(main, R.id.action_find_medallion_smartband);
        return main;
    }

    /** A device in range answers the scan. */
    private static void found(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Every registered callback gets the device with an RSSI of -60 and an empty scan record;
        // with no scan running the loop does nothing.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        // A step follows so the list can take in the new device before the test reads it.
        Host.step();
    }

    private static int row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convert view inflates a fresh row each time, and the row is
            // matched on the exact text of its title.
            TextView title = adapter.getView(i, null, list).findViewById(R.id.title);
            if (title.getText().toString().equals(name)) return i;
        }
        // A name that is not listed fails the test with that name in the message.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void theSupportedDevicesAreListedTappedToPairAndDeleted() {
        pickScan(true);
        Host.step();
        Activity scan = Host.top();
        assertEquals(BluetoothLEDeviceScanActivity.class, scan.getClass());
        found("V.ALRT 42", "00:11:22:33:44:01");
        found("SWR12", "00:11:22:33:44:02");
        found("Polar OH1 1234", "00:11:22:33:44:03");
        found("Casque", "00:11:22:33:44:04");
        ListView list = scan.findViewById(R.id.lv_scanning_devices);
        // Four devices answered but only three are listed: "Casque" is expected to be left out.
        assertEquals(3, list.getAdapter().getCount());

        // Tapping "V.ALRT 42" stores its address as the medallion, and tapping "Polar OH1 1234"
        // stores its address and name as the smartband.
        shadowOf(list).performItemClick(row(list, "V.ALRT 42"));
        shadowOf(list).performItemClick(row(list, "Polar OH1 1234"));
        Host.step();
        assertEquals("00:11:22:33:44:01", Preferences.getMedallionSos(Host.app()));
        assertEquals("00:11:22:33:44:03", Preferences.getSmartbandSos(Host.app()));
        assertEquals("Polar OH1 1234", Preferences.getNameSmartbandSos(Host.app()));

        MenuScreensTest.select(scan, R.id.action_delete);
        Host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.step();
        // The concatenation equals "" only when all three stored values are empty strings.
        assertEquals("", Preferences.getMedallionSos(Host.app()) + Preferences.getSmartbandSos(Host.app())
                + Preferences.getNameSmartbandSos(Host.app()));
    }

    @Test
    public void withoutBleTheScreenSaysSoAndCloses() {
        Activity main = pickScan(false);
        Host.step();
        // The toast is the ble_not_supported string followed by " !".
        assertEquals(Host.app().getString(R.string.ble_not_supported) + " !", ShadowToast.getTextOfLatestToast());
        assertEquals(main, Host.top());
    }

    /** A scan stopped and started again was cut short by the first scan's stop, ten seconds after it. */
    @Test
    public void aScanStartedAgainRunsItsTenSeconds() {
        // Timeline: the scan starts at 0 s, is stopped from the snackbar at 5 s and started again
        // with the fab at 5 s. At 12 s the first scan's stop, due at 10 s, has passed and one
        // callback must still be registered. At 16 s the second scan's ten seconds, due at 15 s,
        // are over and none may remain.
        pickScan(true);
        Host.step();
        Activity scan = Host.top();
        Host.advance(Duration.ofSeconds(5));
        scan.findViewById(R.id.snackbar_action).performClick();
        Host.step();
        scan.findViewById(R.id.fab).performClick();
        Host.step();

        Host.advance(Duration.ofSeconds(7));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        Host.advance(Duration.ofSeconds(4));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
