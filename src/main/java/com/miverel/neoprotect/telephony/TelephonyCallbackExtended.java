/*
 * Counterpart of PhoneStateListenerExtended for the TelephonyCallback API, which the annotation
 * limits to Android 12 (API S) and later; each call-state change is forwarded unchanged to the
 * wrapped TelephonyCallStateListener.
 */
package com.miverel.neoprotect.telephony;

import android.os.Build;
import android.telephony.TelephonyCallback;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.S)
public class TelephonyCallbackExtended extends TelephonyCallback implements TelephonyCallback.CallStateListener {

    private final TelephonyCallStateListener listener;

    public TelephonyCallbackExtended(TelephonyCallStateListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state) {
        listener.onCallStateChanged(state);
    }
}
