/*
 * Watches the mobile data connection through TelephonyManager and reports it to one
 * IDataConnectionListener. A connect is reported at once, but a disconnect is reported only if no
 * connect arrives within timeout seconds. listen stores the timeout and listener and registers for
 * data-connection-state events; unlisten stops those events and cancels any pending disconnect
 * report.
 */
package com.miverel.neoprotect.network;

import android.content.Context;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DataConnectionListener extends PhoneStateListener {

    private static final String TAG = DataConnectionListener.class.getSimpleName();

    private final Context context;
    private IDataConnectionListener listener;
    private CountDownTimer timer;
    /**
     * Delay in seconds before a disconnect is reported.
     */
    private int timeout;

    public DataConnectionListener(Context context) {
        this.context = context;
    }

    public void listen(int timeout, IDataConnectionListener listener) {
        if (context == null) return;

        this.listener = listener;
        this.timeout = timeout;

        // Cancels the registration and any pending disconnect timer left by an earlier listen
        // call.
        unlisten();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    public void unlisten() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

        if(timer != null) timer.cancel();
    }

    @Override
    public void onDataConnectionStateChanged(int state) {

        Log.d(TAG, "onDataConnectionStateChanged: " + state);

        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                Log.d(TAG, "Data connected");
                if (listener != null) listener.onDataConnected();
                // Cancelling here drops a pending disconnect report, so a drop that recovers
                // within the timeout is never reported.
                if(timer != null) timer.cancel();
                break;

            case TelephonyManager.DATA_DISCONNECTED:
                Log.d(TAG, "Data disconnected");
                // An earlier pending timer is cancelled, so repeated disconnect events restart the
                // delay instead of producing two reports.
                if(timer != null) timer.cancel();
                // The timeout is converted to milliseconds; for example, a timeout of 10 reports
                // the disconnect after 10000 ms, through onFinish.
                timer = new CountDownTimer(timeout * 1000L, timeout * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {}
                    @Override
                    public void onFinish() {
                        if (listener != null) listener.onDataDisconnected();
                    }
                }.start();
                break;
            // Other states leave any pending disconnect timer running.
            default:
                break;
        }
    }

    public interface IDataConnectionListener {
        void onDataConnected();
        void onDataDisconnected();
    }
}
