package com.miverel.pti.common;

/** Accelerometer listener interface */
public interface AccelerometerListener {
    /**
     * Called once per event after the warm-up: the raw sample, the noise-filtered one, the
     * centripetal one (low pass 0.001, about the gravity vector) and the background gravity
     * (filtered minus centripetal, about the dynamic acceleration), all in m/s².
     */
    void onAccelerometerChanged(AccSample rawSample, AccSample filteredSample, AccSample centripetalSample,
                                AccSample backgroundGravitySample);
}
