package com.miverel.pti.motion;

/** Motion listener interface */
public interface MotionListener {
    /**
     * Called when a motion starts.
     */
    void onMotionDetected();
}
