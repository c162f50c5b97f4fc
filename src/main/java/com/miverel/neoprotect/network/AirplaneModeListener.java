/*
 * Reports airplane-mode state to one IAirplaneModeListener. listen reports the current setting at
 * once, then registers a broadcast receiver that reports each later change; unlisten unregisters
 * it. The airplaneModeReceiver field holds at most one registered receiver at a time.
 */
package com.miverel.neoprotect.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

public class AirplaneModeListener {

    private static final String TAG = AirplaneModeListener.class.getSimpleName();

    private final Context context;
    private AirplaneModeReceiver airplaneModeReceiver;
    private IAirplaneModeListener listener;

    public AirplaneModeListener(Context context) {
        this.context = context;
    }

    public void listen(IAirplaneModeListener listener) {
        // With a null context, listen does nothing: no listener is stored and no receiver is
        // registered.
        if (context == null) return;

        this.listener = listener;

        // Dropping any earlier receiver first means repeated listen calls never leave two
        // receivers registered, so each change is reported once.
        unlisten();

        // The current state is reported immediately, because the broadcast only arrives when the
        // mode changes.
        if(isAirplaneModeOn(context)) {
            if (listener != null)
                listener.onAirplaneModeOn();
        } else {
            if (listener != null)
                listener.onAirplaneModeOff();
        }

        airplaneModeReceiver = new AirplaneModeReceiver();
        context.registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    public void unlisten() {
        if(airplaneModeReceiver != null) {
            context.unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver = null;
        }
    }

    /**
     * A missing setting defaults to 0 and counts as off; any non-zero value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private class AirplaneModeReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            // When the "state" extra is absent, the change is reported as off.
            boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
            if(isAirplaneModeOn) {
                Log.d(TAG, "Airplane mode ON");
                if (listener != null)
                    listener.onAirplaneModeOn();
            } else {
                Log.d(TAG, "Airplane mode OFF");
                if (listener != null)
                    listener.onAirplaneModeOff();
            }
        }
    }

    public interface IAirplaneModeListener {
        void onAirplaneModeOn();
        void onAirplaneModeOff();
    }
}
