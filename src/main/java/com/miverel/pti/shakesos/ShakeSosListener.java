package com.miverel.pti.shakesos;

/** Shake SOS listener interface */
public interface ShakeSosListener {
    /**
     * Called once nbPeaks peaks have followed each other, after which the count restarts.
     */
    void onShakeSosDetected();
    /**
     * One log line per sample processed after warm-up.
     */
    void onShakeSosLog(String logMsg);
}
