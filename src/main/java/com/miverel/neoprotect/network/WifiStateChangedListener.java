/*
 * Turns wifi broadcasts into callbacks on one IWifiStateChangedListener: radio state changes
 * become enabled or disabled, and network state changes become connected or disconnected. listen()
 * registers a single receiver for both actions and unlisten() removes it; the current state is not
 * queried at listen time.
 */
package com.miverel.neoprotect.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateChangedListener {

    private static final String TAG = WifiStateChangedListener.class.getSimpleName();

    public interface IWifiStateChangedListener {
        void onWifiEnabled();
        void onWifiConnected();
        void onWifiDisconnected();
        void onWifiDisabled();
    }

    private final Context context;
    private WifiStateChangedListener.WifiStateReceiver wifiStateReceiver;
    private IWifiStateChangedListener listener;

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra reads as 0, which is neither enabled nor disabled, so it is
                // ignored just like the intermediate enabling and disabling states.
                int value = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (value == WifiManager.WIFI_STATE_ENABLED) {
                    Log.d(TAG, "wifi enabled");
                    if (listener != null) listener.onWifiEnabled();
                }
                else if (value == WifiManager.WIFI_STATE_DISABLED) {
                    Log.d(TAG, "wifi disabled");
                    if (listener != null) listener.onWifiDisabled();
                }
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A network that is still connecting produces no callback, so a connect attempt is
                // not reported as a disconnect.
                if (networkInfo.isConnected()) {
                    Log.d(TAG, "wifi connected to endpoint");
                    if (listener != null) listener.onWifiConnected();
                }
                else if (networkInfo.isConnectedOrConnecting() == false) {
                    Log.d(TAG, "wifi disconnected");
                    if (listener != null) listener.onWifiDisconnected();
                }
            }
        }
    }

    public WifiStateChangedListener(Context context) {
        this.context = context;
    }

    public void listen(IWifiStateChangedListener listener) {

        if (this.context == null) return;

        this.listener = listener;
        // Stores the new listener, then drops any earlier receiver, so only one receiver is
        // registered at a time.
        unlisten();

        this.wifiStateReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.context.registerReceiver(this.wifiStateReceiver, filter);
    }

    /**
     * Does nothing when not listening.
     */
    public void unlisten() {

        if (this.wifiStateReceiver != null) {
            this.context.unregisterReceiver(this.wifiStateReceiver);
            this.wifiStateReceiver = null;
        }
    }
}
