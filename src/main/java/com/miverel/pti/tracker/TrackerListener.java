package com.miverel.pti.tracker;

/** Tracker listener interface */
public interface TrackerListener {
    /**
     * Called at the end of each period: a position is due.
     */
    void onTrackDetected();
    /**
     * Called when a running tracker stops.
     */
    void onTrackEnded();
}
