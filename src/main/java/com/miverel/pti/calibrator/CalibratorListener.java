package com.miverel.pti.calibrator;

public interface CalibratorListener {

    /**
     * Called each time we detect a new maximum value.
     *
     * @param maxAcc the new ACC maximum value
     */
    void onMaxAccDetected(float maxAcc);


    /**
     * Period in ms per sample; 0 when no sample arrived in the window.
     */
    void onScreenOnSamplingPeriodMeasured(double period);

    /**
     * Same unit and zero case as the screen ON period.
     */
    void onScreenOffSamplingPeriodMeasured(double period);

}
