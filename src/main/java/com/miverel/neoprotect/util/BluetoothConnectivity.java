package com.miverel.neoprotect.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Reports Bluetooth turning on or off to one listener. The receiver is registered at construction
 * and stays registered.
 */
public class BluetoothConnectivity {

    private static final String TAG = BluetoothConnectivity.class.getSimpleName();

    private BluetoothConnectivityListener listener;

    public BluetoothConnectivity(Context context) {
        // ACTION_STATE_CHANGED is a protected system broadcast, so no export flag is needed.
        context.registerReceiver(new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setBluetoothConnectivityListener(BluetoothConnectivityListener listener) {
        this.listener = listener;
    }

    /**
     * False on a device without Bluetooth.
     */
    public static boolean isOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intermediate TURNING_ON and TURNING_OFF states are not reported.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                Log.d(TAG, "Bluetooth ON");
                if (listener != null)
                    listener.onBluetoothConnectivityChanged(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                Log.d(TAG, "Bluetooth OFF");
                if (listener != null)
                    listener.onBluetoothConnectivityChanged(false);
            }
        }
    }

    public interface BluetoothConnectivityListener {
        void onBluetoothConnectivityChanged(boolean isEnabled);
    }
}
