/*
 * Adapts the PhoneStateListener call-state callback to TelephonyCallStateListener, forwarding the
 * state and dropping the phone number.
 */
package com.miverel.neoprotect.telephony;

import android.telephony.PhoneStateListener;

public class PhoneStateListenerExtended extends PhoneStateListener {

    private final TelephonyCallStateListener listener;

    public PhoneStateListenerExtended(TelephonyCallStateListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        listener.onCallStateChanged(state);
    }
}
