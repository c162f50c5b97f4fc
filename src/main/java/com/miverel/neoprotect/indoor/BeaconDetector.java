package com.miverel.neoprotect.indoor;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.miverel.neoprotect.util.BluetoothConnectivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class for Android finding iBeacon advertises
 */
public final class BeaconDetector implements BluetoothConnectivity.BluetoothConnectivityListener {

    /**
     * iBeacon packets must carry a UUID starting with "MIVEREL-". Advertising packets come from
     * devices named "BlueUp-major-minor". power and battery are signed byte values.
     */
    public interface IBeaconListener {
        void onIBeaconPacketReceived(String address, String uuid, int major, int minor, int power, int rssi);
        void onAdvertisingPacketReceived(String address, int major, int minor, int battery);
    }

    private static final String TAG = "BeaconDetector";

    private Context context;
    private int scanPeriod;

    private volatile BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private List<ScanFilter> filters;
    private volatile boolean mScanning = false;
    private PendingIntent pendingIntent;
    private IBeaconListener listener;

    private static final String ACTION_SCAN_CALLBACK = "com.miverel.neoprotect.action.SCAN_CALLBACK";
    /**
     * The standard Battery Service short UUID 0x180F, expanded on the Bluetooth base UUID.
     */
    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    //region CONSTRUCTOR
    public BeaconDetector(Context context) {
        this.context = context;
        // The helper reports on/off changes to onBluetoothConnectivityChanged.
        BluetoothConnectivity bluetoothConnectivity = new BluetoothConnectivity(context);
        bluetoothConnectivity.setBluetoothConnectivityListener(this);
    }
    //endregion

    /**
     * Initialize scanner
     *
     * @return false in case of problem found
     */
    private boolean registerScanner() {
        // Scanner
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off. mScanning is cleared so a
        // later start() can try again.
        if (scanner == null) {
            Log.w(TAG, "Error register scanner !");
            mScanning = false;
            return false;
        }

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Filtres BluetoothLeScanner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the iBeacon type and length and the "MIVEREL-" prefix are checked. The 14 zero
            // bytes let any UUID tail, major and minor through.
            byte[] manufacturerData = { // Le masque étant égal aux données, seuls les bits à 1 sont comparés
                    (byte) 0x02, (byte) 0x15,
                    (byte) 'N', (byte) 'E', (byte) 'O', (byte) 'S', (byte) 'A', (byte) 'F', (byte) 'E', (byte) '-',
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            // 76 is company id 0x004C, the same value parseResult checks in bytes 5 and 6.
            ScanFilter manufacturerCustomScanFilter = new ScanFilter.Builder()
                    .setManufacturerData(76, manufacturerData, manufacturerData).build();

            // An all-zero mask only requires that battery service data is present, whatever its
            // content.
            ScanFilter serviceDataScanFilter = new ScanFilter.Builder()
                    .setServiceData(BATTERY_SERVICE_UUID, new byte[]{0}, new byte[]{0}).build();

            // A result matching either filter is delivered. parseResult then tells the two kinds
            // apart.
            filters = new ArrayList<>();
            filters.add(manufacturerCustomScanFilter);
            filters.add(serviceDataScanFilter);
        } else {
            // Filtres ScanCallback
            setupScanCallbackV21();
        }
        return true;
    }

    /**
     * Start scanner
     *
     * @return false in case of problem found
     */
    private boolean startScanner() {
        // From API 26 on, results arrive as broadcasts to BeaconReceiver. Request code 1 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent, so stopScan(pendingIntent) matches it. The
        // flag must be mutable because the system adds the results to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent myIntent = new Intent(context, BeaconReceiver.class);
            myIntent.setAction(ACTION_SCAN_CALLBACK);
            BeaconReceiver.bindListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Permet d'éviter l'erreur ci-dessous :
                // java.lang.IllegalArgumentException: com.miverel.neoprotect: Targeting S+(version 31 and above) requires that one of
                // FLAG_IMMUTABLE or FLAG_MUTABLE be specified when creating a PendingIntent.
            }
            else {
                pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // A non-zero return is an error code.
            if (scanner.startScan(filters, scanSettings, pendingIntent) != 0) {
                Log.w(TAG, "Error start scan !");
                mScanning = false;
                return false;
            } else {
                Log.i(TAG, "Start scan");
            }
        } else if (scanPeriod == 0) {
            Log.i(TAG, "Start scan");
            scanner.startScan(null, scanSettings, scanCallback);
        } else {
            new Thread(runnableScan).start();
        }
        return true;
    }


    /**
     * Setups bluetooth API version 21
     */
    private void setupScanCallbackV21() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                parseResult(result);
            }
        };
    }

    /**
     * Parse payload
     */
    private void parseResult(ScanResult result) {
        byte battery;
        ScanRecord record = result.getScanRecord();
        byte[] serviceData = record.getServiceData(BATTERY_SERVICE_UUID);
        if (serviceData == null) {  // Si ce n'est pas un Advertising Packet
            byte[] bytes = record.getBytes();

            // iBeaconPacket
            if(bytes.length >= 30
                    && (bytes[0] == (byte) 0x02 && bytes[1] == (byte) 0x01) // Advertising Flags length = 2, type = 0x01
                     && bytes[2] == (byte) 0x06                             // Flags = 0b00000110
                     && bytes[3] == (byte) 0x1a                             // Manufacturer specific data length = 26
                     && bytes[4] == (byte) 0xFF                             // Type = 0xFF (Manufacturer specific data)
                     && bytes[5] == (byte) 0x4C && bytes[6] == (byte) 0x00  // Manufacturer ID (Apple)
                     && bytes[7] == (byte) 0x02                             // Advertisement Data Type (iBeacon)
                     && bytes[8] == (byte) 0x15) {                          // Advertisement Data Length (21)
                if (    bytes[9] == (byte) 'N' && bytes[10] == (byte) 'E' && bytes[11] == (byte) 'O' && bytes[12] == (byte) 'S' && bytes[13] == (byte) 'A'   // UUID Advertising String Part (NEOSA...)
                     && bytes[14] == (byte) 'F' && bytes[15] == (byte) 'E' && bytes[16] == (byte) '-'){                              // UUID Advertising String Part (...FE-)

                    // Proximity UUID bytes 9 to 24 are read as 16 characters of text.
                    String uuid = new String(bytes, 9, 16, StandardCharsets.UTF_8);
                    // The value is big-endian: bytes 0x01 and 0x2C give 300. Masking with 0xff
                    // keeps the range 0 to 65535.
                    int major = (bytes[25] & 0xff) * 0x100 + (bytes[26] & 0xff);           // C'est bien 25 et 26 qu'il faut utiliser. Et ça fonctionne !
                    int minor = (bytes[27] & 0xff) * 0x100 + (bytes[28] & 0xff);           // C'est bien 27 et 28 qu'il faut utiliser. Et ça fonctionne !
                    // This is a signed byte, so raw values 0x80 to 0xFF arrive negative.
                    battery = bytes[29];                                // C'est bien 29 qu'il faut utiliser. Et ça fonctionne !

                    String deviceAddress = result.getDevice().getAddress();

                    if (listener != null) {
                        listener.onIBeaconPacketReceived(deviceAddress, uuid, major, minor, battery, result.getRssi());
                    }
                }
            }


            return;
        }
        // "BlueUp-12-3" gives major 12 and minor 3. A missing or non-numeric part drops the packet
        // through the catch, and extra parts are ignored.
        String name = record.getDeviceName();
        if (name == null) {
            return;
        }

        if (!name.startsWith("BlueUp-")) {
            return;
        }

        int major, minor;
        try {
            String[] split = name.split(Pattern.quote("-"));
            major = Integer.parseInt(split[1]);
            minor = Integer.parseInt(split[2]);
        } catch (Exception e) {
            return;
        }
        battery = serviceData[0];

        String deviceAddress = result.getDevice().getAddress();

        if (listener != null) {
            listener.onAdvertisingPacketReceived(deviceAddress, major, minor, battery);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * mScanning is set before the Bluetooth check, so when enable() turns Bluetooth on,
     * onBluetoothConnectivityChanged starts the scan.
     */
    public void start() {
        if (mScanning) {
            return;
        }
        mScanning = true;

        if (BluetoothConnectivity.isOn()) {
            if (!registerScanner()) {
                return;
            }
            startScanner();
        } else {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    /**
     * Below API 26, the scanner is cleared so runnableScan skips stopScan. From API 26 on,
     * stopScan runs only while the adapter is enabled.
     */
    public void stop() {
        if (!mScanning)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Stop scan");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (scanner != null && adapter.isEnabled()) {
                scanner.stopScan(pendingIntent);
            }
        } else {
            Log.i(TAG, "Stop scan");
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanner = null;
        }
        mScanning = false;
    }

    /**
     * If Bluetooth goes off during a scan, this stops, blocks the calling thread for 2 s, then
     * start() asks to enable Bluetooth again. The on-branch later restarts the scan.
     */
    @Override
    public void onBluetoothConnectivityChanged(boolean isEnabled) {
        if (mScanning) {
            if (isEnabled) {
                Log.i(TAG, "Bluetooth is on");
                if (!registerScanner()) {
                    return;
                }
                startScanner();
            } else {
                Log.i(TAG, "Bluetooth is off");
                stop();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Turning Bluetooth on...");
                start();
            }
        }
    }

    /**
     * By-pass scan for API21 with period time
     */
    private final Runnable runnableScan = new Runnable() {
        // Each cycle scans for scanPeriod ms, then stops and restarts. A stop() from another
        // thread ends the loop only after the current sleep.
        public void run() {
            BluetoothLeScanner cycleScanner;
            // The scanner is read once per cycle, as stop() clears it from another thread.
            while (mScanning && (cycleScanner = scanner) != null) {
                Log.i(TAG, "Start scan");
                cycleScanner.startScan(null, scanSettings, scanCallback);
                try {
                    Thread.sleep(scanPeriod);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (scanner != null) {
                    Log.i(TAG, "Stop scan");
                    try {
                        scanner.stopScan(scanCallback);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * iBeacon detector factory
     *
     * @param scanPeriod in msec (0 = continuous scan)
     */
    public static BeaconDetector create(Context context, IBeaconListener listener, int scanPeriod) {
        // Listener and period are set after construction. The period is in ms, 0 means a
        // continuous scan, and it is ignored from API 26 on.
        BeaconDetector detector = new BeaconDetector(context);
        detector.listener = listener;
        detector.scanPeriod = scanPeriod;
        return detector;
    }
}
