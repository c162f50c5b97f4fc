/*
 * Runs Bluetooth LE GATT client work for any number of devices over one shared callback. connect()
 * opens a BluetoothGatt that the caller keeps and passes back to every later call. Reads, writes
 * and notification changes are wrapped in BluetoothGattCharacteristicRequest objects and handed to
 * ProcessQueueExecutor rather than issued here. Callback events come back as package-local
 * broadcasts whose action is a constant with the device address appended, so each receiver can
 * filter for one device. initialize() must run after binding, because each operation logs and
 * returns while no adapter is held.
 */
package com.miverel.pti.medallion;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLEService extends Service {
    private final static String TAG = BluetoothLEService.class.getSimpleName();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * These actions are never broadcast bare: the callback appends the remote device address, so a
     * receiver must register the constant plus that address.
     */
    public final static String ACTION_GATT_CONNECTED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.miverel.esafeme.loneworker.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.miverel.esafeme.loneworker.ble.ACTION_DATA_AVAILABLE";
    /**
     * Extras of ACTION_DATA_AVAILABLE: the characteristic's value bytes and its UUID in string
     * form.
     */
    public static final String EXTRA_DATA = "com.miverel.esafeme.loneworker.ble.EXTRA_DATA";
    public static final String EXTRA_UUID = "com.miverel.esafeme.loneworker.ble.EXTRA_UUID";

    // Manage Bluetooth operations queue
    private ProcessQueueExecutor processQueueExecutor = new ProcessQueueExecutor();

    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what makes the
     * remote device send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public BluetoothLEService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Binding hands back this instance itself, so it works only for clients in the same process,
     * such as MedallionDetector.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!processQueueExecutor.isAlive()) {
            processQueueExecutor.start();
        }
    }

    @Override
    public void onDestroy() {
        processQueueExecutor.interrupt();
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // getSystemService is queried only the first time; later calls reuse the manager but
            // fetch the adapter again.
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A present but switched-off adapter also makes this return false, yet mBluetoothAdapter
        // is still kept in that case, so the null checks in the other methods pass.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * GATT client callbacks
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            Log.i(TAG, "Status: " + status);
            // Only the connected and disconnected states are acted on, and intermediate states are
            // ignored. status is logged but not checked, so a failed connection that ends in the
            // disconnected state still broadcasts a disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction + gatt.getDevice().getAddress());
                Log.i(TAG, "Connected to GATT server.");
                // Service discovery starts right after connecting. Its result arrives in
                // onServicesDiscovered, which sends the broadcast that makes MedallionDetector
                // configure the device.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction + gatt.getDevice().getAddress());
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On any status other than GATT_SUCCESS no broadcast is sent, so receivers never get
            // the services for this connection.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED + gatt.getDevice().getAddress());
                    break;
                default:
                    Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from the device reach receivers through the same ACTION_DATA_AVAILABLE
            // broadcast as echoed writes; only EXTRA_UUID tells them apart.
            broadcastUpdate(ACTION_DATA_AVAILABLE + gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // After a write the characteristic holds the bytes that were written, so this
            // broadcast echoes them back. A failed write is not echoed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE + gatt.getDevice().getAddress(), characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    };

    /**
     * Returns a new BluetoothGatt for the address, or null when there is no adapter or no address;
     * the caller owns the object and must close it. Every call opens a fresh connection, and the
     * one shared mGattCallback serves them all. getRemoteDevice throws IllegalArgumentException
     * for a malformed address, which MedallionSettings.areValid screens out before the detector
     * gets here.
     */
    public BluetoothGatt connect(String address) {
        BluetoothGatt bluetoothGatt;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return null;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(BluetoothLEService.this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mConnectionState = STATE_CONNECTING;
        return bluetoothGatt;
    }

    public void disconnect(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only requests that the link drop. The disconnected state arrives later in
        // onConnectionStateChange, and close() is still needed to free the client.
        mBluetoothGatt.disconnect();
    }

    public void close(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt == null) {
            return;
        }
        // After close() the BluetoothGatt object cannot be reused; a new connect() is needed.
        mBluetoothGatt.close();
    }

    public void readCharacteristic(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic) {
        // Like the other request methods, this logs and drops the call when no adapter or
        // connection is held, so the caller gets no sign of failure beyond the log.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Add request read char in processQueueExecutor
        BluetoothGattCharacteristicRequest bluetoothRequest = new BluetoothGattCharacteristicRequest(characteristic, mBluetoothGatt, BluetoothGattCharacteristicRequest.TYPE_READ_CHAR);
        ProcessQueueExecutor.addProcess(bluetoothRequest);
    }

    public void writeCharacteristic(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The request carries the bytes, which are set on the shared characteristic object only
        // when the write runs, so a later write queued for it does not overwrite them.
        // Add request write char in processQueueExecutor
        BluetoothGattCharacteristicRequest bluetoothRequest = new BluetoothGattCharacteristicRequest(characteristic, mBluetoothGatt, BluetoothGattCharacteristicRequest.TYPE_WRITE_CHAR, value);
        ProcessQueueExecutor.addProcess(bluetoothRequest);
    }

    public void setCharacteristicNotification(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Add request notification in processQueueExecutor
        BluetoothGattCharacteristicRequest bluetoothRequest = new BluetoothGattCharacteristicRequest(characteristic, mBluetoothGatt, BluetoothGattCharacteristicRequest.TYPE_NOTIFICATION, enabled);
        // Queues two requests in order: this TYPE_NOTIFICATION request carrying the flag, then the
        // descriptor write below.
        ProcessQueueExecutor.addProcess(bluetoothRequest);
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIG);
            // The descriptor value is set here, before queuing, rather than carried in the request
            // as writeCharacteristic does. true gives ENABLE_NOTIFICATION_VALUE and false gives
            // DISABLE_NOTIFICATION_VALUE.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            // Add request write descriptor in processQueueExecutor
            BluetoothGattCharacteristicRequest descriptorRequest = new BluetoothGattCharacteristicRequest(descriptor, mBluetoothGatt, BluetoothGattCharacteristicRequest.TYPE_WRITE_DESCRIPTOR);
            ProcessQueueExecutor.addProcess(descriptorRequest);
        }
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app's package, matching the not-exported
        // receiver that MedallionDetector registers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // The bytes are read from the characteristic when the broadcast is built, so they are
        // whatever value the object holds when the callback fires.
        final byte[] data = characteristic.getValue();
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns null when there is no connection, and MedallionDetector's helpers skip on null. The
     * list is only complete after onServicesDiscovered has succeeded.
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }
}
