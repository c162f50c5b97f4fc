/*
 * Holds the fourteen tuning values that AlgoFall2022Detector reads: buffer size, thresholds and
 * time limits in milliseconds, each with a default set in an instance initializer. The detector
 * compares these with equals to decide whether a running detection must restart. areValid accepts
 * every combination, so start never rejects these settings because of their own values.
 */
package com.miverel.pti.algofall2022;

import com.miverel.pti.PtiDetectorSettings;

/** Algo fall 2022 settings */
public class AlgoFall2022Settings extends PtiDetectorSettings {

    /**
     * This count sets the length of every per-sample array and the ring index. It also caps each
     * backward walk at samplesBuffer − 1 slots.
     */
    private int samplesBuffer;                  // number of samples in buffer
    /**
     * The detector measures this from the free-fall stop. It ends a pending stillness wait even if
     * the wait has not finished.
     */
    private long fallDetectionTimeout;          // timeout after free fall stop (in ms)
    private double levelThreshold;              // level threshold after freefall
    /**
     * This also lengthens the warm-up after start by the same amount plus 100 ms.
     */
    private long pscalarInterval;               // interval time to compute pscalar (in ms)
    private double pscalarThreshold;            // pscalar detection threshold
    private double freeFallThreshold;           // free fall detection threshold
    /**
     * A free-fall run shorter than this is discarded. A run reaching freeFallMaxDuration is
     * reported without any further checks.
     */
    private long freeFallMinDuration;           // free fall min duration (in ms)
    private long freeFallMaxDuration;           // free fall max duration (in ms)
    private long minDelayBeforeCheckRotation;   // delay after freefall to check rotation (in ms)
    private double immobilityThreshold;         // immobility detection threshold
    /**
     * A value of 0 skips the stillness phase and reports as soon as level and rotation are both
     * seen.
     */
    private long immobilityMinDuration;         // immobility min duration (in ms)
    /**
     * With the defaults, the level can be detected only in the first 600 ms after free fall, and
     * both level and rotation must be seen before 980 ms.
     */
    private long pscalarTimeout;                // timeout for pscalar (in ms)
    private long maxDelayForCheckLevel;         // max delay for check level (in ms)
    private long areaTimeInterval;              // area time interval (in ms)

    {
        // Every instance starts with these defaults, so a settings object that is never configured
        // already describes a complete detection run.
        samplesBuffer = 2000;
        fallDetectionTimeout = 5000;                // 5 seconds
        levelThreshold = 5000;
        pscalarInterval = 2000;
        pscalarThreshold = 5;
        freeFallThreshold = 5;
        freeFallMinDuration = 40;
        freeFallMaxDuration = 1000;                 // 1 second
        minDelayBeforeCheckRotation = 0;
        immobilityThreshold = 5;
        immobilityMinDuration = 400;
        pscalarTimeout = 980;
        maxDelayForCheckLevel = 600;
        areaTimeInterval = 100;
    }

    public int getSamplesBuffer() {
        return samplesBuffer;
    }
    public void setSamplesBuffer(int samplesBuffer) {
        this.samplesBuffer = samplesBuffer;
    }

    public long getFallDetectionTimeout(){
        return fallDetectionTimeout;
    }
    public void setFallDetectionTimeout(long fallDetectionTimeout){ this.fallDetectionTimeout=fallDetectionTimeout; }

    public double getLevelThreshold(){
        return levelThreshold;
    }
    public void setLevelThreshold(double levelThreshold){ this.levelThreshold=levelThreshold; }

    public long getPscalarInterval(){
        return pscalarInterval;
    }
    public void setPscalarInterval(long pscalarInterval){ this.pscalarInterval=pscalarInterval; }

    public double getPscalarThreshold(){
        return pscalarThreshold;
    }
    public void setPscalarThreshold(double pscalarThreshold){ this.pscalarThreshold=pscalarThreshold; }

    public double getFreeFallThreshold(){
        return freeFallThreshold;
    }
    public void setFreeFallThreshold(double freeFallThreshold){ this.freeFallThreshold=freeFallThreshold; }

    public long getFreeFallMinDuration(){
        return freeFallMinDuration;
    }
    public void setFreeFallMinDuration(long freeFallMinDuration){ this.freeFallMinDuration=freeFallMinDuration; }

    public long getFreeFallMaxDuration(){
        return freeFallMaxDuration;
    }
    public void setFreeFallMaxDuration(long freeFallMaxDuration){ this.freeFallMaxDuration=freeFallMaxDuration; }

    public long getMinDelayBeforeCheckRotation(){
        return minDelayBeforeCheckRotation;
    }
    public void setMinDelayBeforeCheckRotation(long minDelayBeforeCheckRotation){ this.minDelayBeforeCheckRotation=minDelayBeforeCheckRotation; }

    public double getImmobilityThreshold(){
        return immobilityThreshold;
    }
    public void setImmobilityThreshold(double immobilityThreshold){ this.immobilityThreshold=immobilityThreshold; }

    public long getImmobilityMinDuration(){
        return immobilityMinDuration;
    }
    public void setImmobilityMinDuration(long immobilityMinDuration){ this.immobilityMinDuration=immobilityMinDuration; }

    public long getPscalarTimeout(){
        return pscalarTimeout;
    }
    public void setPscalarTimeout(long pscalarTimeout){ this.pscalarTimeout=pscalarTimeout; }

    public long getMaxDelayForCheckLevel(){
        return maxDelayForCheckLevel;
    }
    public void setMaxDelayForCheckLevel(long maxDelayForCheckLevel){ this.maxDelayForCheckLevel=maxDelayForCheckLevel; }

    public long getAreaTimeInterval(){
        return areaTimeInterval;
    }
    public void setAreaTimeInterval(long areaTimeInterval){ this.areaTimeInterval=areaTimeInterval; }

    /**
     * The cast depends on super.equals having returned true. Doubles are compared with ==, so 0.0
     * equals −0.0 and a NaN field never matches.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = super.equals(object);
        if (result) {
            AlgoFall2022Settings other = (AlgoFall2022Settings)object;
            result = (other.samplesBuffer == samplesBuffer) &&
                    (other.fallDetectionTimeout == fallDetectionTimeout) &&
                    (other.levelThreshold == levelThreshold) &&
                    (other.pscalarInterval == pscalarInterval) &&
                    (other.pscalarThreshold == pscalarThreshold) &&
                    (other.freeFallThreshold == freeFallThreshold) &&
                    (other.freeFallMinDuration == freeFallMinDuration) &&
                    (other.freeFallMaxDuration == freeFallMaxDuration) &&
                    (other.minDelayBeforeCheckRotation == minDelayBeforeCheckRotation) &&
                    (other.immobilityThreshold == immobilityThreshold) &&
                    (other.immobilityMinDuration == immobilityMinDuration) &&
                    (other.pscalarTimeout == pscalarTimeout) &&
                    (other.maxDelayForCheckLevel == maxDelayForCheckLevel) &&
                    (other.areaTimeInterval == areaTimeInterval);
        }
        return result;
    }
    /**
     * Always returns true, whatever values the setters stored.
     */
    @Override
    public boolean areValid() {
        return true;
    }
}
