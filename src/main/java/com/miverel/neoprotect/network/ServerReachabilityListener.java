/*
 * Periodically checks whether a host answers one ping, run through the system ping binary on a
 * java.util.Timer thread, and reports the result through a Handler bound to the thread that called
 * listen. Each successful ping reports reachable and resets the failure count; only the fifth
 * consecutive failure reports unreachable. listen first calls unlisten, which cancels the timer
 * and resets the count.
 */
package com.miverel.neoprotect.network;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ServerReachabilityListener {

    private static final String TAG = ServerReachabilityListener.class.getSimpleName();

    private static final int MSG_PING_NOK = 0;
    private static final int MSG_PING_OK = 1;

    private int cptRetries = 0;
    private Timer pingTimer;
    private Handler handler;

    public void listen(String address, int interval, IServerReachabilityListener listener) {

        unlisten();

        handler = new Handler(msg -> {
            if (msg.what == MSG_PING_OK) {
                if (listener != null)
                    listener.onServerReachable(address);
            } else if (msg.what == MSG_PING_NOK) {
                if (listener != null)
                    listener.onServerUnreachable(address);
            }
            // Returning false lets the Handler's own handleMessage run as well, and for a plain
            // Handler that does nothing.
            return false;
        });

        // With a null or empty address, or a zero interval, nothing is scheduled; the earlier
        // timer has already been stopped by unlisten.
        if (address == null || address.isEmpty() || interval == 0)
            return;

        Log.d(TAG, "Start ping of " + address + " every " + interval + "s");
        if (pingTimer == null) {
            pingTimer = new Timer();
            // The first ping runs after 1 s, then every interval seconds; at a fixed rate, pings
            // that overrun the interval make later runs follow one another back to back.
            pingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (ping(address)) {
                        Log.d(TAG, address + " is reachable");
                        cptRetries = 0;
                        if(handler != null)
                            handler.obtainMessage(MSG_PING_OK).sendToTarget();
                    } else {
                        Log.d(TAG, address + " is unreachable");
                        cptRetries++;
                        // The == test reports an outage once. With an interval of 10, failures at
                        // 1, 11, 21, 31 and 41 s give a single unreachable report at 41 s, and
                        // further failures stay silent until a success resets the count.
                        if(cptRetries == 5 && handler != null)
                            handler.obtainMessage(MSG_PING_NOK).sendToTarget();
                    }
                }
            }, 1000, interval * 1000L);
        }
    }

    public void unlisten() {
        if (pingTimer != null) {
            Log.d(TAG, "Ping is stopped");
            pingTimer.cancel();
            pingTimer = null;
        }
        cptRetries = 0;
    }

    public boolean ping(String address) {
        Log.d(TAG, "ping of " + address);

        Runtime runtime = Runtime.getRuntime();
        try {
            // the address is passed as a single argument so it cannot add options
            Process ping = runtime.exec(new String[]{"/system/bin/ping", "-c", "1", address});
            // Blocks the timer thread until the command ends; exit status 0 means a reply was
            // received.
            int exitValue = ping.waitFor();
            // Closes the process's streams once it has ended.
            ping.destroy();
            return (exitValue == 0);

        } catch (IOException | InterruptedException e)  {
            // A failed exec or an interrupted wait counts as unreachable.
            e.printStackTrace();
        }
        return false;
    }

    public interface IServerReachabilityListener {
        void onServerReachable(String address);
        void onServerUnreachable(String address);
    }
}
