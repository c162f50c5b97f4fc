/*
 * Smooths three-axis accelerometer samples with a 51-tap FIR low-pass filter whose coefficient
 * table is chosen by cutoff value. The constructor takes a table from getLpCoef and sizes three
 * per-axis history arrays and a rotating index to the filter depth. Each setNewSamples call stores
 * the raw sample at the current slot, sums coefficient times history over the depth, advances the
 * index and writes the result into the caller's output sample. Accelerometer keeps two instances,
 * one at the caller's cutoff (Calibrator passes 0.2) and one at 0.001, and feeds both every raw
 * event, so each instance owns its own history and index.
 */
package com.miverel.pti.common;

/**
 * Low pass filter Finite Impulse Response with 51 coefficents.
 */
public class AccLowPassFilter {

    /**
     * Matches the 51 coefficients in every table of getLpCoef.
     */
    private static final int FILTER_DEEP = 51;
    /**
     * Per-axis history of raw values, one slot per tap; Java starts them at 0.0, so until
     * filterDeep samples have arrived the missing history counts as zero and the output ramps up
     * from near zero.
     */
    private final double[] accXBuf;
    private final double[] accYBuf;
    private final double[] accZBuf;
    /**
     * Coefficients: b[0] weights the newest sample and b[i] the sample written i calls earlier.
     */
    private final double[] b;
    /**
     * Number of taps summed in each call and the length of every history array; b[i] is read for
     * each i below it, so it must not exceed b.length.
     */
    private final int filterDeep;
    /**
     * Holds the slot the next raw sample is written into; it moves once per setNewSamples call.
     */
    private final RotatingBufferIndex sampleIndex = new RotatingBufferIndex();

    /**
     * Constructor
     *
     * @param cutoffFrequency the cutoff frequency to be used for the filter
     */
    public AccLowPassFilter(double cutoffFrequency) {
        b = getLpCoef(cutoffFrequency);
        // Depth is fixed at 51 here, matching the length of every table getLpCoef returns.
        filterDeep = FILTER_DEEP;
        // calculates number of samples required by the filter
        sampleIndex.setBufferSize(filterDeep);
        // create buffer for samples
        accXBuf = new double[filterDeep];
        accYBuf = new double[filterDeep];
        accZBuf = new double[filterDeep];
        // start at index 0 of the buffer
        sampleIndex.setCurrent(0);
    }


    /**
     * Constructor
     *
     * @param cutoffFrequency the cutoff frequency to be used for the filter
     * @param numberOfPoles   the number of coefficients used by the filter
     */
    public AccLowPassFilter(double cutoffFrequency, int numberOfPoles) {
        // params evaluation
        b = getLpCoef(cutoffFrequency);
        // Depth comes from the caller rather than the table, so a value below 51 sums only the
        // newest taps; for example, 25 uses b[0] to b[24] and ignores the rest of the table.
        filterDeep = numberOfPoles;
        // calculates number of samples required by the filter
        sampleIndex.setBufferSize(filterDeep);
        // create buffer for samples
        accXBuf = new double[filterDeep];
        accYBuf = new double[filterDeep];
        accZBuf = new double[filterDeep];
        // start at index 0 of the buffer
        sampleIndex.setCurrent(0);
    }


    /**
     * @param rawSample      new ACC sample to enter the filter
     * @param filteredSample new filtered sample
     */
    public void setNewSamples(AccSample rawSample, AccSample filteredSample) {
        int i;
        // Sums are kept in float and every step is cast back to float, so rounding happens at each
        // tap rather than once at the end.
        float accX = 0;
        float accY = 0;
        float accZ = 0;
        // Writes into the slot the previous increment moved to, replacing the sample stored there
        // filterDeep calls earlier once the buffer has been filled.
        accXBuf[sampleIndex.current()] = rawSample.getX(); //put new sample to buffer
        accYBuf[sampleIndex.current()] = rawSample.getY(); //put new sample to buffer
        accZBuf[sampleIndex.current()] = rawSample.getZ(); //put new sample to buffer
        for (i = 0; i < filterDeep; i++) {
            // With i = 0 this is the slot just written, so the newest sample always takes b[0],
            // and larger i reach back through older samples.
            int index = sampleIndex.shiftedIndex(-i);
            //FIR filter
            accX = (float) (accX + b[i] * accXBuf[index]);
            accY = (float) (accY + b[i] * accYBuf[index]);
            accZ = (float) (accZ + b[i] * accZBuf[index]);
        }
        // Advancing only after the sum keeps the new sample at shift 0 during the loop; moving it
        // earlier would pair b[0] with a slot not yet written this call.
        sampleIndex.increment();

        // store samples in filtered ACC
        filteredSample.setTimestamp(rawSample.getTimestamp());
        // The output keeps the raw timestamp, so the delay a symmetric FIR adds to the signal is
        // not reflected in time.
        filteredSample.setX(accX);
        filteredSample.setY(accY);
        filteredSample.setZ(accZ);
    }

    /**
     * Return the array of FIR LP coefficients
     *
     * @param cutoffFrequency
     * @return The array of FIR LP coefficients, or null for an unsupported cutoff frequency
     */
    protected double[] getLpCoef(double cutoffFrequency) {
        // Only the exact double literals 0.001, 0.2, 0.5 and 0.9 select a table; a computed value
        // such as 0.7 - 0.2, which is not exactly 0.5 in double, falls through to null.
        if (cutoffFrequency == 0.001)
            // order 50
            return new double[]{
                    0.0029542,
                    0.0030882,
                    0.0034879,
                    0.0041471,
                    0.0050554,
                    0.0061984,
                    0.0075581,
                    0.0091132,
                    0.010839,
                    0.0127083,
                    0.0146917,
                    0.0167579,
                    0.0188743,
                    0.0210075,
                    0.0231239,
                    0.0251901,
                    0.0271735,
                    0.0290428,
                    0.0307686,
                    0.0323237,
                    0.0336834,
                    0.0348265,
                    0.0357348,
                    0.036394,
                    0.0367937,
                    0.0369276,
                    0.0367937,
                    0.036394,
                    0.0357348,
                    0.0348265,
                    0.0336834,
                    0.0323237,
                    0.0307686,
                    0.0290428,
                    0.0271735,
                    0.0251901,
                    0.0231239,
                    0.0210075,
                    0.0188743,
                    0.0167579,
                    0.0146917,
                    0.0127083,
                    0.010839,
                    0.0091132,
                    0.0075581,
                    0.0061984,
                    0.0050554,
                    0.0041471,
                    0.0034879,
                    0.0030882,
                    0.0029542
            };
        else if (cutoffFrequency == 0.200)
            // order 50
            return new double[]{
                    7.7744e-05,
                    0.00071325,
                    0.0012635,
                    0.0015021,
                    0.0011049,
                    -0.00016326,
                    -0.0021661,
                    -0.0042044,
                    -0.0051144,
                    -0.0037357,
                    0.00038724,
                    0.0063983,
                    0.012012,
                    0.01413,
                    0.010122,
                    -0.00066428,
                    -0.015831,
                    -0.029911,
                    -0.035682,
                    -0.026532,
                    0.00088852,
                    0.044744,
                    0.097698,
                    0.14851,
                    0.18518,
                    0.19854,
                    0.18518,
                    0.14851,
                    0.097698,
                    0.044744,
                    0.00088852,
                    -0.026532,
                    -0.035682,
                    -0.029911,
                    -0.015831,
                    -0.00066428,
                    0.010122,
                    0.01413,
                    0.012012,
                    0.0063983,
                    0.00038724,
                    -0.0037357,
                    -0.0051144,
                    -0.0042044,
                    -0.0021661,
                    -0.00016326,
                    0.0011049,
                    0.0015021,
                    0.0012635,
                    0.00071325,
                    7.7744e-05
            };
        else if (cutoffFrequency == 0.500)
            // order 50
            return new double[]{
                    0.0010157,
                    -8.1593e-05,
                    -0.0013038,
                    0.00010957,
                    0.0020703,
                    -0.00016377,
                    -0.003422,
                    0.00024078,
                    0.0054859,
                    -0.00033577,
                    -0.0084291,
                    0.00044277,
                    0.012497,
                    -0.00055505,
                    -0.018097,
                    0.00066556,
                    0.025996,
                    -0.00076735,
                    -0.037849,
                    0.00085404,
                    0.058012,
                    -0.00092016,
                    -0.10258,
                    0.00096158,
                    0.31687,
                    0.49857,
                    0.31687,
                    0.00096158,
                    -0.10258,
                    -0.00092016,
                    0.058012,
                    0.00085404,
                    -0.037849,
                    -0.00076735,
                    0.025996,
                    0.00066556,
                    -0.018097,
                    -0.00055505,
                    0.012497,
                    0.00044277,
                    -0.0084291,
                    -0.00033577,
                    0.0054859,
                    0.00024078,
                    -0.003422,
                    -0.00016377,
                    0.0020703,
                    0.00010957,
                    -0.0013038,
                    -8.1593e-05,
                    0.0010157
            };
        else if (cutoffFrequency == 0.900)
            // order 50
            return new double[]{
                    0.0010137,
                    -0.0010752,
                    0.0011071,
                    -0.0010398,
                    0.00076565,
                    -0.00016348,
                    -0.0008666,
                    0.002363,
                    -0.0042659,
                    0.0063911,
                    -0.0084227,
                    0.0099282,
                    -0.010397,
                    0.0093019,
                    -0.0061706,
                    0.00066523,
                    0.0073479,
                    -0.017748,
                    0.030136,
                    -0.043848,
                    0.058003,
                    -0.071584,
                    0.083535,
                    -0.092882,
                    0.098834,
                    0.89814,
                    0.098834,
                    -0.092882,
                    0.083535,
                    -0.071584,
                    0.058003,
                    -0.043848,
                    0.030136,
                    -0.017748,
                    0.0073479,
                    0.00066523,
                    -0.0061706,
                    0.0093019,
                    -0.010397,
                    0.0099282,
                    -0.0084227,
                    0.0063911,
                    -0.0042659,
                    0.002363,
                    -0.0008666,
                    -0.00016348,
                    0.00076565,
                    -0.0010398,
                    0.0011071,
                    -0.0010752,
                    0.0010137
            };
        else
            return null;
    }

}
