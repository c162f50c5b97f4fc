package com.miverel.pti.polaroh1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.PtiDetectorSettings;
import com.miverel.pti.medallion.BluetoothLEService;

import java.util.List;
import java.util.UUID;

/**
 * Watches a Polar OH1 (or Sense) heart rate monitor over BLE, through BluetoothLEService like the
 * medallion. It reports the heart rate crossing the stress and cardiac arrest thresholds, a low
 * battery, and the connection, its loss and the reconnection attempts.
 */
public class PolarOH1Monitor extends PtiDetector<PolarOH1Monitor.Settings, PolarOH1Listener> {

    private final static String TAG = PolarOH1Monitor.class.getSimpleName();

    /**
     * Standard Heart Rate and Battery services. Both measurements come by notification, because
     * BluetoothLEService does not broadcast read results.
     */
    private static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Battery level in % at or below which the monitor's battery is low.
     */
    private static final int BATTERY_LOW_LEVEL = 20;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLEService mBluetoothLeService;
    private boolean connected;
    private boolean retrying;
    private int retries;
    private boolean stressDetected;
    private boolean cardiacArrestDetected;
    private boolean batteryLow;

    public PolarOH1Monitor(Context context) {
        this.context = context;
    }

    /**
     * @param deviceAddress          address of the monitor, uppercase
     * @param sosThreshold           heart rate (bpm) from which stress is reported, 0 for none
     * @param cardiacArrestThreshold heart rate (bpm) under which a cardiac arrest is reported, 0
     *                               for none
     * @param connectionLossTimeout  time (ms) without connection before the loss is reported
     * @param retryPeriod            time (ms) between two reconnection attempts
     */
    public boolean start(String deviceAddress, int sosThreshold, int cardiacArrestThreshold, int connectionLossTimeout, int retryPeriod) {
        Settings newSettings = new Settings(deviceAddress, sosThreshold, cardiacArrestThreshold, connectionLossTimeout, retryPeriod);
        if (!newSettings.areValid()) {
            return false;
        }

        if (isRunning) {
            if (newSettings.equals(settings)) {
                return true;
            }
            stop();
        }

        settings = newSettings;
        connected = false;
        retrying = false;
        stressDetected = false;
        cardiacArrestDetected = false;
        batteryLow = false;

        final IntentFilter intentFilter = new IntentFilter();
        // The address suffix makes events from other devices miss this filter.
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_CONNECTED + deviceAddress);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_DISCONNECTED + deviceAddress);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED + deviceAddress);
        intentFilter.addAction(BluetoothLEService.ACTION_DATA_AVAILABLE + deviceAddress);
        ContextCompat.registerReceiver(context, mGattUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Binding is asynchronous; the connection is opened in onServiceConnected.
        Intent gattServiceIntent = new Intent(context, BluetoothLEService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        Log.i(TAG, "Polar OH1 is started (device address " + deviceAddress + ")");

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "Polar OH1 is stopped");

        handler.removeCallbacks(retryRunnable);
        retrying = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(mBluetoothGatt);
            mBluetoothLeService.close(mBluetoothGatt);
            mBluetoothGatt = null;
        }

        // Unbind and unregister only while running, so stop is safe when never started.
        if (isRunning) {
            context.unbindService(mServiceConnection);
            // Cleared here because onServiceDisconnected is not called for an explicit unbind.
            mBluetoothLeService = null;
            context.unregisterReceiver(mGattUpdateReceiver);
        }

        isRunning = false;
        return true;
    }

    /**
     * Runs every retry period while disconnected: tries a new connection, then reports the loss
     * after the first period and the timeout once it is reached. The next run is posted before the
     * listeners, so a listener that stops the monitor also cancels it.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                // The previous attempt is closed before a new one opens.
                mBluetoothLeService.disconnect(mBluetoothGatt);
                mBluetoothLeService.close(mBluetoothGatt);
                mBluetoothGatt = mBluetoothLeService.connect(settings.getDeviceAddress());
            }
            handler.postDelayed(this, settings.getRetryPeriod());

            retries++;
            long elapsed = (long) retries * settings.getRetryPeriod();
            synchronized (listeners) {
                for (PolarOH1Listener listener : listeners) {
                    if (retries == 1)
                        listener.onPolarOH1Lost();
                    // once, on the period that reaches the timeout
                    if (elapsed >= settings.getConnectionLossTimeout() && elapsed - settings.getRetryPeriod() < settings.getConnectionLossTimeout())
                        listener.onPolarOH1ConnectionLostTimeout();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            mBluetoothGatt = mBluetoothLeService.connect(settings.getDeviceAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    // Handles the events fired by the Service for this device.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((BluetoothLEService.ACTION_GATT_CONNECTED + settings.getDeviceAddress()).equals(action)) {
                connected = true;
                handler.removeCallbacks(retryRunnable);
                retrying = false;
                synchronized (listeners) {
                    for (PolarOH1Listener listener : listeners) {
                        listener.onPolarOH1Connected();
                    }
                }
            } else if ((BluetoothLEService.ACTION_GATT_DISCONNECTED + settings.getDeviceAddress()).equals(action)) {
                // A failed attempt also ends here; the retries already running go on.
                if (connected) {
                    connected = false;
                    synchronized (listeners) {
                        for (PolarOH1Listener listener : listeners) {
                            listener.onPolarOH1Disconnected();
                        }
                    }
                }
                if (!retrying) {
                    retrying = true;
                    retries = 0;
                    handler.postDelayed(retryRunnable, settings.getRetryPeriod());
                }
            } else if ((BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED + settings.getDeviceAddress()).equals(action)) {
                Log.i(TAG, "Services are discovered");
                if (mBluetoothLeService != null) {
                    enableNotifications(mBluetoothLeService.getSupportedGattServices(mBluetoothGatt));
                }
            } else if ((BluetoothLEService.ACTION_DATA_AVAILABLE + settings.getDeviceAddress()).equals(action)) {
                byte[] value = intent.getByteArrayExtra(BluetoothLEService.EXTRA_DATA);
                String uuid = intent.getStringExtra(BluetoothLEService.EXTRA_UUID);
                if (value == null || value.length == 0) {
                    return;
                }
                if (UUID_HEART_RATE_MEASUREMENT.toString().equals(uuid) && value.length >= 2) {
                    onHeartRate(getHeartRate(value));
                } else if (UUID_BATTERY_LEVEL.toString().equals(uuid)) {
                    onBatteryLevel(value[0] & 0xFF);
                }
            }
        }
    };

    /**
     * Heart Rate Measurement: flags, then the rate as uint8, or as uint16 little endian when bit 0
     * of the flags is set.
     */
    private static int getHeartRate(byte[] value) {
        if ((value[0] & 0x01) != 0 && value.length >= 3) {
            return (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
        }
        return value[1] & 0xFF;
    }

    private void onHeartRate(int heartRate) {
        Log.d(TAG, "heart rate = " + heartRate + "bpm");
        // each threshold is reported once when crossed, and again only after going back
        boolean stress = settings.getSosThreshold() > 0 && heartRate >= settings.getSosThreshold();
        boolean cardiacArrest = settings.getCardiacArrestThreshold() > 0 && heartRate < settings.getCardiacArrestThreshold();
        boolean newStress = stress && !stressDetected;
        boolean newCardiacArrest = cardiacArrest && !cardiacArrestDetected;
        stressDetected = stress;
        cardiacArrestDetected = cardiacArrest;

        synchronized (listeners) {
            for (PolarOH1Listener listener : listeners) {
                if (newStress)
                    listener.onStressDetected();
                if (newCardiacArrest)
                    listener.onCardiacArrestDetected();
            }
        }
    }

    private void onBatteryLevel(int level) {
        Log.d(TAG, "battery level = " + level + "%");
        boolean low = level <= BATTERY_LOW_LEVEL;
        boolean newLow = low && !batteryLow;
        batteryLow = low;
        if (newLow) {
            synchronized (listeners) {
                for (PolarOH1Listener listener : listeners) {
                    listener.onPolarOH1BatteryLow();
                }
            }
        }
    }

    /**
     * Turns on the heart rate notifications, and the battery level ones where the device offers
     * them (the characteristic then has its configuration descriptor).
     */
    private void enableNotifications(List<BluetoothGattService> gattServices) {

        if (gattServices == null) {
            return;
        }

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            BluetoothGattCharacteristic characteristic = null;
            if (UUID_HEART_RATE_SERVICE.equals(gattService.getUuid())) {
                characteristic = gattService.getCharacteristic(UUID_HEART_RATE_MEASUREMENT);
            } else if (UUID_BATTERY_SERVICE.equals(gattService.getUuid())) {
                characteristic = gattService.getCharacteristic(UUID_BATTERY_LEVEL);
            }
            if (characteristic != null && characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) != null) {
                mBluetoothLeService.setCharacteristicNotification(mBluetoothGatt, characteristic, true);
            }
        }
    }

    /**
     * Settings of the Polar OH1 monitor.
     */
    static final class Settings extends PtiDetectorSettings {

        private final String deviceAddress;
        private final int sosThreshold;
        private final int cardiacArrestThreshold;
        private final int connectionLossTimeout;
        private final int retryPeriod;

        Settings(String deviceAddress, int sosThreshold, int cardiacArrestThreshold, int connectionLossTimeout, int retryPeriod) {
            this.deviceAddress = deviceAddress;
            this.sosThreshold = sosThreshold;
            this.cardiacArrestThreshold = cardiacArrestThreshold;
            this.connectionLossTimeout = connectionLossTimeout;
            this.retryPeriod = retryPeriod;
        }

        String getDeviceAddress() {
            return deviceAddress;
        }

        int getSosThreshold() {
            return sosThreshold;
        }

        int getCardiacArrestThreshold() {
            return cardiacArrestThreshold;
        }

        int getConnectionLossTimeout() {
            return connectionLossTimeout;
        }

        int getRetryPeriod() {
            return retryPeriod;
        }

        @Override
        public boolean equals(Object obj) {
            boolean b = super.equals(obj);
            if (b) {
                Settings other = (Settings) obj;
                b = other.deviceAddress.equals(deviceAddress)
                        && (other.sosThreshold == sosThreshold)
                        && (other.cardiacArrestThreshold == cardiacArrestThreshold)
                        && (other.connectionLossTimeout == connectionLossTimeout)
                        && (other.retryPeriod == retryPeriod);
            }
            return b;
        }

        @Override
        public boolean areValid() {
            // checkBluetoothAddress accepts only uppercase colon-separated hex
            return BluetoothAdapter.checkBluetoothAddress(deviceAddress) && (sosThreshold >= 0)
                    && (cardiacArrestThreshold >= 0) && (connectionLossTimeout > 0) && (retryPeriod > 0);
        }
    }
}
