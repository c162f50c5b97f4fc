package com.miverel.pti.tiltfall;

/** Tilt fall listener interface */
public interface TiltFallListener {
    /**
     * Called once per tilt held for the duration; the detector re-arms when back upright.
     */
    void onTiltFallDetected();
}
