/*
 * Keeps the device awake by holding a single PowerManager wake lock per instance. acquire releases
 * any lock this instance still holds before creating and taking a new one, and release drops it.
 */
package com.miverel.neoprotect.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

@SuppressWarnings({"FieldCanBeLocal", "BooleanMethodIsAlwaysInverted"})
public class Wakelock {

    private final Context context;
    private PowerManager.WakeLock wl;

    public Wakelock(Context context) {
        super();
        this.context = context;
    }

    // The lock is taken with no timeout, so it stays held until release or the next acquire.
    @SuppressLint("WakelockTimeout")
    public void acquire(int parameters) {
        final String TAG = "neoprotect:wakelock";
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wl != null) {
            if (wl.isHeld()) {
                wl.release();
            }
        }
        wl = pm.newWakeLock(parameters, TAG);
        wl.acquire();
    }

    // Does nothing if acquire was never called or the lock is already released, so repeated calls
    // have no effect.
    public void release() {
        if (wl != null) {
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }


}
