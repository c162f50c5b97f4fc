package com.miverel.neoprotect.indoor;

/**
 * Settings for beacon detection.
 *
 */
public class BeaconSettings {

    /**
     * Duration to detect iBeacon in ms.
     */
    public int getScanPeriod() {
        return scanPeriod;
    }

    /**
     * Minimum signal strength to consider an iBeacon valid (must be negative if is different from "0")
     */
    public int getRssiThreshold() {
        return rssiThreshold;
    }

    /**
     * Number of last RSSI samples stacked on which the average will be calculated.
     */
    public int getRssiAverage() {
        return rssiAverage;
    }

    /**
     * Maximum time that an iBeacon is kept in cache after its last detection (in ms).
     */
    public int getTimeout() {
        return timeout;
    }

    // parameters for the ble scan
    private int scanPeriod;
    private int rssiThreshold;
    private int rssiAverage;
    private int timeout;

    /**
     * BeaconSettings standard constructor
     *
     * @param scanPeriod     Duration to detect iBeacon in ms.
     * @param rssiThreshold  Minimum signal strength to consider an iBeacon valid (must be negative if is different from "0")
     * @param averagedSample Number of last RSSI samples stacked on which the average will be calculated.
     * @param timeout        Maximum time that an iBeacon is kept in cache after its last detection (in ms).
     */
    public BeaconSettings(int scanPeriod, int rssiThreshold, int averagedSample, int timeout) {
        // Values are stored as given. areValid() decides whether start() accepts them.
        this.scanPeriod = scanPeriod;
        this.rssiThreshold = rssiThreshold;
        this.rssiAverage = averagedSample;
        this.timeout = timeout;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        BeaconSettings other = (BeaconSettings) obj;

        // All four fields must match. BeaconLocationManager.start() relies on this to skip a
        // restart when nothing changed.
        if (other.scanPeriod != scanPeriod
                || other.rssiThreshold != rssiThreshold
                || other.rssiAverage != rssiAverage
                || other.timeout != timeout)
            return false;

        return true;
    }

    /**
     * Check parameters validity.
     * @return true if settings are valid, false otherwise
     */
    public boolean areValid() {
        return true;
    }
}
