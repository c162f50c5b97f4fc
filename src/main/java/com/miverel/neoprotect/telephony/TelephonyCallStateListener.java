/*
 * Receives the call state from either telephony adapter as the raw TelephonyManager state integer.
 */
package com.miverel.neoprotect.telephony;

public interface TelephonyCallStateListener {
    void onCallStateChanged(int state);
}
