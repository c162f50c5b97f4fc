package com.miverel.pti.shakesos;

import com.miverel.pti.PtiDetectorSettings;

/** Shake SOS settings */
public class ShakeSosSettings extends PtiDetectorSettings {

    private int nbPeaks;                // number of peaks making a shake SOS
    private float highLevel;            // level a peak must exceed (in m/s², gravity included)
    private long minPeakDistance;       // min time between two peaks (in ms)
    private long maxPeakDistance;       // max time between two peaks (in ms)

    public int getNbPeaks() {
        return nbPeaks;
    }
    public void setNbPeaks(int nbPeaks) {
        this.nbPeaks = nbPeaks;
    }

    public float getHighLevel() {
        return highLevel;
    }
    public void setHighLevel(float highLevel) {
        this.highLevel = highLevel;
    }

    public long getMinPeakDistance() {
        return minPeakDistance;
    }
    public void setMinPeakDistance(long minPeakDistance) {
        this.minPeakDistance = minPeakDistance;
    }

    public long getMaxPeakDistance() {
        return maxPeakDistance;
    }
    public void setMaxPeakDistance(long maxPeakDistance) {
        this.maxPeakDistance = maxPeakDistance;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = super.equals(object);
        if (result) {
            // The cast relies on super.equals returning false for objects of another type.
            ShakeSosSettings other = (ShakeSosSettings) object;
            result = (other.nbPeaks == nbPeaks) &&
                    (other.highLevel == highLevel) &&
                    (other.minPeakDistance == minPeakDistance) &&
                    (other.maxPeakDistance == maxPeakDistance);
        }
        return result;
    }

    @Override
    public boolean areValid() {
        return (nbPeaks >= 1) && (highLevel > 0) && (minPeakDistance >= 0) && (minPeakDistance < maxPeakDistance);
    }
}
