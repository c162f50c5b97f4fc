package com.miverel.pti.immobility;

/** Immobility listener interface */
public interface ImmobilityListener {
    /**
     * Called after each full timeout without motion; the timer then restarts.
     */
    void onImmobilityDetected();
}
