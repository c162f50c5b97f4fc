package com.miverel.neoprotect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;

/**
 * Registered by PtiService while PTI is on. At device shutdown it reports a STOP event: the event
 * is stored in the events table before sending, so if the device goes down first it is sent by
 * PtiService at its next start.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    private static final String TAG = ShutdownReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Log.d(TAG, Intent.ACTION_SHUTDOWN + " is received");
            new Event(EventType.STOP).send(context, null);
        }
    }
}
