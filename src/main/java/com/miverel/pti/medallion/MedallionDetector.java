/*
 * Watches one Bluetooth LE medallion at a given address and reports connection, disconnection and
 * SOS events to MedallionListener objects. start() registers a receiver for BluetoothLEService
 * broadcasts suffixed with that address and binds the service. Once bound, the service connects;
 * discovery then triggers a fixed sequence of characteristic writes and a notification
 * subscription, and a detection notification becomes an SOS event. While running, a lost
 * connection is closed and reopened, and consecutive losses are counted. stop() undoes the binding
 * and registration, and start() with a new address stops first.
 */
package com.miverel.pti.medallion;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.miverel.pti.PtiDetector;

import java.util.List;
import java.util.UUID;

public class MedallionDetector extends PtiDetector<MedallionSettings, MedallionListener> {

    private final static String TAG = MedallionDetector.class.getSimpleName();

    private static final byte[] NEW_APP_VERIFICATION_VALUE = new byte[]{(byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF};
    private static final byte[] ENABLE_ALERT_DETECTION_VALUE = new byte[]{(byte) 0x02};
    /**
     * RECEIVED_ACK and CANCEL_ACK are single-byte payloads that both go to the alert configuration
     * characteristic.
     */
    private static final byte[] CANCEL_ACK = new byte[]{(byte) 0x00};
    private static final byte[] RECEIVED_ACK = new byte[]{(byte) 0x01};
    /**
     * Every helper below looks for this service in the discovered list and does nothing if it is
     * absent.
     */
    private static final UUID UUID_VSN_SIMPLE_SERVICE = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");
    private static final UUID UUID_DETECTION_MODE_CONFIG_CHARACTERISTIC = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    private static final UUID UUID_ALERT_CONFIG_CHARACTERISTIC = UUID.fromString("fffffff3-00f7-4000-b000-000000000000");
    private static final UUID UUID_APP_VERIFICATION_CHARACTERISTIC = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    private static final UUID UUID_DETECTION_NOTIF_CHARACTERISTIC = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");

    private final Context context;
    /**
     * Losses since the last successful connection: reset by start() and by each connected
     * broadcast, and incremented on each disconnect while running.
     */
    private int cptLostConnections;
    /**
     * Current connection from BluetoothLEService.connect(). It is replaced on each reconnect and
     * is null whenever connect() returned null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLEService mBluetoothLeService;

    public MedallionDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns false with no side effects when the address fails MedallionSettings.areValid, and
     * returns true at once if already running for the same address. The connection happens later
     * and asynchronously, once the bind completes.
     */
    public boolean start(String deviceAddress) {

        MedallionSettings newSettings = new MedallionSettings(deviceAddress);

        if (!newSettings.areValid()) {
            return false;
        }

        if (isRunning) {
            if (newSettings.equals(settings)) {
                return true;
            }

            // A different address while running tears down the old binding and receiver before new
            // ones are made.
            stop();
        }

        settings = newSettings;
        cptLostConnections = 0;

        final IntentFilter intentFilter = new IntentFilter();
        // Actions carry the device address, so this receiver only sees events for the medallion in
        // settings even though BluetoothLEService broadcasts for every connection.
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_CONNECTED + deviceAddress);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_DISCONNECTED + deviceAddress);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED + deviceAddress);
        intentFilter.addAction(BluetoothLEService.ACTION_DATA_AVAILABLE + deviceAddress);
        // From Android 13 the exported flag can be given; RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver, intentFilter);
        }

        Intent gattServiceIntent = new Intent(context, BluetoothLEService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        Log.i(TAG, "Medallion is started (device address " + settings.getDeviceAddress());

        // isRunning is set only after registration and binding, and stop() relies on it to know
        // that both must be undone.
        isRunning = true;

        return true;
    }

    @Override
    public boolean stop() {

        Log.d(TAG, "Meddallion is stopped");

        // Nothing is bound or registered before a start, nor after a stop.
        if (!isRunning) {
            return true;
        }

        // The current link is disconnected and closed before unbinding; the null check covers a
        // bind that has not completed yet.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(mBluetoothGatt);
            mBluetoothLeService.close(mBluetoothGatt);
        }

        context.unbindService(mServiceConnection);
        mBluetoothLeService = null;

        context.unregisterReceiver(mGattUpdateReceiver);

        isRunning = false;

        return true;
    }

    /**
     * Writes RECEIVED_ACK to the alert configuration characteristic. It does nothing when stopped
     * or before the service is bound, and writes nothing without a connection because the service
     * list is then null.
     */
    public void acknowledgeSos() {

        if (!isRunning) {
            return;
        }

        if (mBluetoothLeService != null) {
            acknowledgePendingAlert(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
        }
    }

    //region BLE Power buttons
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            // connect() below runs even when initialize() fails; it returns null only if no
            // adapter was obtained at all, which leaves mBluetoothGatt null.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // Connects to the device once the service is bound.
            mBluetoothGatt = mBluetoothLeService.connect(settings.getDeviceAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((BluetoothLEService.ACTION_GATT_CONNECTED + settings.getDeviceAddress()).equals(action)) {
                // A successful connection resets the loss counter, so listeners see counts of
                // consecutive losses.
                cptLostConnections = 0;
                synchronized (listeners) {
                    for (MedallionListener listener : listeners) {
                        listener.onMedallionConnected();
                    }
                }
            } else if ((BluetoothLEService.ACTION_GATT_DISCONNECTED + settings.getDeviceAddress()).equals(action)) {
                if (isRunning) {
                    // Example: two drops without a connection between them report 1 and then 2; a
                    // connected broadcast returns the count to 0.
                    cptLostConnections++;
                    synchronized (listeners) {
                        for (MedallionListener listener : listeners) {
                            listener.onMedallionDisconnected(cptLostConnections);
                        }
                    }
                    if (mBluetoothLeService != null) {
                        // The old link is disconnected and closed before the new connect(), so
                        // only the new BluetoothGatt stays open.
                        mBluetoothLeService.disconnect(mBluetoothGatt);
                        mBluetoothLeService.close(mBluetoothGatt);
                        // Automatically retry to connect to the device when device accessible
                        mBluetoothGatt = mBluetoothLeService.connect(settings.getDeviceAddress());
                    }
                }
            } else if ((BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED + settings.getDeviceAddress()).equals(action)) {
                Log.i(TAG, "Services are discovered");
                // This runs after every connection, including reconnects, since each connect leads
                // to discovery. Requests are queued in this order: app verification, pending-alert
                // ack, detection mode, then the notification subscription.
                appVerification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                acknowledgePendingAlert(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                enableButtonAlertDetection(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                enableNotification(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
            } else if ((BluetoothLEService.ACTION_DATA_AVAILABLE + settings.getDeviceAddress()).equals(action)) {
                // Data arrives both from device notifications and from echoes of successful
                // writes.
                byte[] value = intent.getByteArrayExtra(BluetoothLEService.EXTRA_DATA);
                String uuid = intent.getStringExtra(BluetoothLEService.EXTRA_UUID);
                Log.i(TAG, "UUID = " + uuid);
                // If an alert configuration value starts with byte 1, as an echoed RECEIVED_ACK
                // does, CANCEL_ACK is written next. The echo of CANCEL_ACK starts with 0, so the
                // exchange stops there.
                if (uuid.equals(UUID_ALERT_CONFIG_CHARACTERISTIC.toString()) && value[0] == 1) {
                    clearFlashingLed(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                }
                // A detection characteristic value whose first byte is 3 is reported to every
                // listener as an SOS.
                if (uuid.equals(UUID_DETECTION_NOTIF_CHARACTERISTIC.toString()) && value[0] == 3) {
                    synchronized (listeners) {
                        for (MedallionListener listener : listeners) {
                            listener.onMedallionSosDetected();
                        }
                    }
                }
            }
        }
    };

    /**
     * Writes NEW_APP_VERIFICATION_VALUE to the app verification characteristic of each matching
     * service; a null list means no connection, and nothing is written.
     */
    private void appVerification(List<BluetoothGattService> mBluetoothLePowerButtonGattServices) {

        if (mBluetoothLePowerButtonGattServices == null) {
            return;
        }

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : mBluetoothLePowerButtonGattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) {
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_APP_VERIFICATION_CHARACTERISTIC), NEW_APP_VERIFICATION_VALUE);
            }
        }
    }

    private void acknowledgePendingAlert(List<BluetoothGattService> mBluetoothLePowerButtonGattServices) {

        if (mBluetoothLePowerButtonGattServices == null) {
            return;
        }

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : mBluetoothLePowerButtonGattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) {
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_ALERT_CONFIG_CHARACTERISTIC), RECEIVED_ACK);
            }
        }
    }

    /**
     * Writes CANCEL_ACK to the same characteristic that acknowledgePendingAlert uses; it is called
     * only from the data branch of the receiver.
     */
    private void clearFlashingLed(List<BluetoothGattService> mBluetoothLePowerButtonGattServices) {

        if (mBluetoothLePowerButtonGattServices == null) {
            return;
        }

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : mBluetoothLePowerButtonGattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) {
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_ALERT_CONFIG_CHARACTERISTIC), CANCEL_ACK);
            }
        }
    }

    private void enableButtonAlertDetection(List<BluetoothGattService> mBluetoothLePowerButtonGattServices) {

        if (mBluetoothLePowerButtonGattServices == null) {
            return;
        }

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : mBluetoothLePowerButtonGattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) {
                mBluetoothLeService.writeCharacteristic(mBluetoothGatt, gattService.getCharacteristic(UUID_DETECTION_MODE_CONFIG_CHARACTERISTIC), ENABLE_ALERT_DETECTION_VALUE);
            }
        }
    }

    /**
     * Subscribes to the detection characteristic, whose notifications feed the SOS branch of the
     * receiver.
     */
    private void enableNotification(List<BluetoothGattService> mBluetoothLePowerButtonGattServices) {

        if (mBluetoothLePowerButtonGattServices == null) {
            return;
        }

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : mBluetoothLePowerButtonGattServices) {
            if (UUID_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) {
                mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, gattService.getCharacteristic(UUID_DETECTION_NOTIF_CHARACTERISTIC), true);
            }
        }
    }

//endregion
}
