/*
 * Reports the SIM becoming absent or ready to one ISimStateChangedListener. listen() first reports
 * the state TelephonyManager gives at that moment, then registers a receiver for SIM state
 * broadcasts that keeps reporting changes until unlisten() is called.
 */
package com.miverel.neoprotect.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SimStateChangedListener {

    private static final String TAG = SimStateChangedListener.class.getSimpleName();

    public interface ISimStateChangedListener {
        void onSimAbsent();
        void onSimReady();
    }

    private final Context context;
    private SimStateChangedReceiver simStateChangedReceiver;
    private ISimStateChangedListener listener;

    /**
     * Reads the state from the "ss" extra as a string; only ABSENT and READY reach the listener,
     * while other values and intents without extras are dropped.
     */
    private class SimStateChangedReceiver extends BroadcastReceiver {

        private final static String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
        private final static String EXTRA_SIM_STATE = "ss";
        private final static String SIM_STATE_ABSENT = "ABSENT";
        private final static String SIM_STATE_READY = "READY";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_SIM_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String simState = extras.getString(EXTRA_SIM_STATE);
                    if (simState != null) {
                        switch(simState) {
                            case SIM_STATE_ABSENT:
                                Log.d(TAG, "SIM is absent");
                                if (SimStateChangedListener.this.listener != null) SimStateChangedListener.this.listener.onSimAbsent();
                                break;
                            case SIM_STATE_READY:
                                Log.d(TAG, "SIM is ready");
                                if (SimStateChangedListener.this.listener != null) SimStateChangedListener.this.listener.onSimReady();
                                break;
                        }
                    }
                }
            }
        }
    }

    public SimStateChangedListener(Context context) {
        this.context = context;
    }

    public void listen(ISimStateChangedListener listener) {

        // Without a context nothing is registered and the listener is not stored.
        if (this.context == null) return;
        this.listener = listener;

        // Removes a receiver left from an earlier listen() before registering a new one, so
        // calling listen() twice never registers two receivers.
        unlisten();

        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Detect initial sim state
        int simState = telephonyManager.getSimState();
        // Any state other than ready or absent gives no initial callback, so the listener hears
        // nothing until a broadcast arrives.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            if (listener != null) listener.onSimReady();
        }
        else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            if (listener != null) listener.onSimAbsent();
        }

        // Detect changes in sim state
        this.simStateChangedReceiver = new SimStateChangedReceiver();
        this.context.registerReceiver(this.simStateChangedReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
    }

    /**
     * Does nothing when no receiver is registered; the stored listener is kept, but it gets no
     * further broadcasts once the receiver is gone.
     */
    public void unlisten() {
        if (this.simStateChangedReceiver != null) {
            this.context.unregisterReceiver(this.simStateChangedReceiver);
            this.simStateChangedReceiver = null;
        }
    }
}
