package com.miverel.pti.calibrator;

import com.miverel.pti.PtiDetectorSettings;

/**
 * Settings of Calibrator to be used when starting it.
 */
public class CalibratorSettings extends PtiDetectorSettings {

    /**
     * Both durations are in seconds; Calibrator multiplies them by 1000 for its timers.
     */
    private final int durationScreenOnInS;
    private final int durationScreenOffInS;

    /**
     * The duration in s to calibrate the accelerometer sampling period when screen is ON
     *
     * @return the duration in s
     */
    public int getDurationScreenOn() {
        return durationScreenOnInS;
    }

    /**
     * The duration in s to calibrate the accelerometer sampling period when screen is OFF
     *
     * @return the duration in s
     */
    public int getDurationScreenOff() {
        return durationScreenOffInS;
    }


    public CalibratorSettings(int durationScreenOn, int durationScreenOff) {
        super();
        // No check is made here; callers use areValid before relying on the values.
        durationScreenOnInS = durationScreenOn;
        durationScreenOffInS = durationScreenOff;
    }


    /**
     * Two settings of calibrator are the same the two screen calibration durations are the same.
     *
     * @param obj another Settings to compare with
     * @return true if for both Settings the two screen calibration durations are the same
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if (result) {
            // The cast depends on super.equals having accepted obj.
            CalibratorSettings otherSettings = (CalibratorSettings) obj;
            result = (otherSettings.durationScreenOnInS == durationScreenOnInS)
                    && (otherSettings.durationScreenOffInS == durationScreenOffInS);
        }
        return result;
    }

    @Override
    public boolean areValid() {
        // Zero or negative durations are rejected, so every timer window lasts at least one
        // second.
        return (durationScreenOnInS > 0) && (durationScreenOffInS > 0);
    }

}
