/*
 * Keeps the display from staying off by watching for screen-off broadcasts and, on each one,
 * acquiring a dim-screen wake lock with ACQUIRE_CAUSES_WAKEUP. start registers the receiver once,
 * guarded by isRunning, and stop unregisters it and releases the lock, so the two calls are meant
 * to be paired.
 */
package com.miverel.neoprotect.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.miverel.neoprotect.util.Log;
import com.miverel.neoprotect.util.Wakelock;

public class ScreenOffBlocker {

    private static final String TAG = ScreenOffBlocker.class.getSimpleName();

    private final Context context;
    private Wakelock wakelock;
    private ScreenOffReceiver screenOffReceiver;
    private boolean isRunning = false;

    public ScreenOffBlocker(Context context) {
        this.context = context;
    }

    public boolean start() {
        if (isRunning)
            return true;
        Log.d(TAG, "Blocker of Screen OFF is started");
        screenOffReceiver = new ScreenOffReceiver();
        // ACTION_SCREEN_OFF reaches only receivers registered at runtime like this one, not ones
        // declared in the manifest.
        context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        isRunning = true;
        return true;
    }

    /**
     * Works before start or twice: each resource is checked for null and cleared, and isRunning is
     * reset so a later start registers again.
     */
    public boolean stop() {
        Log.d(TAG, "Blocker of Screen OFF is stopped");
        if (screenOffReceiver != null) {
            context.unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
        isRunning = false;
        return true;
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "Screen OFF is detected");
                // Created lazily on the first screen-off and reused for later ones until stop
                // releases it.
                if (wakelock == null)
                    wakelock = new Wakelock(context);
                // wake the screen back up as soon as it goes off
                wakelock.acquire(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
            }
        }
    }
}
