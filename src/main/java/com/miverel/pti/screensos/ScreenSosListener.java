package com.miverel.pti.screensos;

/** Screen SOS listener interface */
public interface ScreenSosListener {
    /**
     * Called once the power button has been pressed counter times within the timeout.
     */
    void onScreenSosDetected();
}
