/*
 * Receives batches of BLE scan results that the system delivers as a broadcast intent, and
 * forwards two kinds of frame to one statically bound listener. A record with service data under
 * BATTERY_SERVICE_UUID is handled as an advertising frame, and its model and serial come from the
 * device name. Any other record is accepted as an iBeacon frame only when its raw bytes start with
 * a fixed 17-byte prefix. bindListener must be called before results arrive, because frames parsed
 * while the listener is null are dropped.
 */
package com.miverel.neoprotect.indoor;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class is the common entry point for retrieving BLE scan data from the broadcast receiver.
 */
public class BeaconReceiver extends BroadcastReceiver {

    private static final String TAG = BeaconReceiver.class.getSimpleName();

    private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so every receiver instance the system creates shares the one listener set by
     * bindListener, and each bind replaces the previous one.
     */
    private static BeaconDetector.IBeaconListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 is the default when the intent has no callback-type extra, so such intents are not
        // treated as scan results and are ignored.
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

        if (callbackType != -1) {
            Log.d(TAG, "Passive background scan callback type: " + callbackType);

            List<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

            Log.d(TAG, "scanResults : " + scanResults);

            // Results are parsed only from API 26
            for (ScanResult scanResult : scanResults) {
                // Below API 26 the results are still iterated, but none of them is parsed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    parseResult(scanResult);
                }
            }
        }
    }

    /**
     * Set IBeaconListener as receiver for further scan result delivering
     *
     * @param listener IBeaconListener implementation
     */
    public static void bindListener(BeaconDetector.IBeaconListener listener) {
        mListener = listener;
    }

    /**
     * Parse scan result to find out iBeacon or Advertising frame matching advertising data pattern and service data
     * @param result BLEScan result
     */
    private void parseResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();

        // Non-null only when the record carries service data for this UUID, and that is what
        // selects the advertising path over the iBeacon path.
        byte[] bytes = record.getServiceData(BATTERY_SERVICE_UUID);

        if (bytes != null) {

            String deviceName = record.getDeviceName();

            // check if name is null
            if (deviceName == null)
                return;

            // Check device name format
            if (!deviceName.startsWith("BlueUp-"))
                return;

            int model;
            int serial;
            try {
                // Any failure here, such as fewer than three dash-separated parts or a non-numeric
                // part, drops the frame; for a name like prefix-12-345-A, model is 12 and serial
                // is 345.
                String[] tokens = deviceName.split(Pattern.quote("-"));
                // Format name:  BlueUp-MODEL-SERIAL-...
                model = Integer.parseInt(tokens[1]);
                serial = Integer.parseInt(tokens[2]);
            } catch (Exception e) {
                return;
            }

            // The first service-data byte is widened as a signed Java byte and passed on as the
            // battery level.
            int battery = bytes[0];

            String mac = result.getDevice().getAddress();

            if (mListener != null)
                mListener.onAdvertisingPacketReceived(mac, model, serial, battery);

        } else if ((record.getBytes().length >= 30) && (record.getBytes()[0] == 0x02) &&
                (record.getBytes()[1] == 0x01) &&
                (record.getBytes()[2] == 0x06) &&
                (record.getBytes()[3] == 0x1A) &&
                (record.getBytes()[4] == (byte) 0xFF) &&
                (record.getBytes()[5] == 0x4C) &&
                (record.getBytes()[6] == 0x00) &&
                (record.getBytes()[7] == 0x02) &&
                (record.getBytes()[8] == 0x15) &&
                (record.getBytes()[9] == 0x4E) &&
                (record.getBytes()[10] == 0x45) &&
                (record.getBytes()[11] == 0x4F) &&
                (record.getBytes()[12] == 0x53) &&
                (record.getBytes()[13] == 0x41) &&
                (record.getBytes()[14] == 0x46) &&
                (record.getBytes()[15] == 0x45) &&
                (record.getBytes()[16] == 0x2D)) {

            // Format iBeacon Advertising

            String uuid = new String(record.getBytes(), 9, 16, StandardCharsets.UTF_8);
            // Two bytes are read big-endian as an unsigned 16-bit value, and masking with 0xFF
            // stops sign extension; bytes 0x01 and 0x02 give 258, and the range is 0 to 65535.
            int major = ((record.getBytes()[25] & 0xFF) * 256) + (record.getBytes()[26] & 0xFF);
            int minor = ((record.getBytes()[27] & 0xFF) * 256) + (record.getBytes()[28] & 0xFF);
            // Index 29 is the last byte the length check of 30 guarantees; it stays signed, so a
            // stored 0xC5 arrives as -59.
            int calibratedPowerAt1m = record.getBytes()[29];

            String mac = result.getDevice().getAddress();

            if (mListener != null)
                mListener.onIBeaconPacketReceived(mac, uuid, major, minor, calibratedPowerAt1m, result.getRssi());
        }
    }
}
