/*
 * Detects a fall from a stream of accelerometer callbacks and reports it through listener
 * callbacks. Each sample is stored in a ring buffer. After a warm-up, the callback computes
 * per-axis trapezoid areas and their sums over a short window, plus a dot product of centripetal
 * vectors taken about pscalarInterval ms apart. A four-state machine then looks for free fall,
 * then a large area sum and a rotation, then optional stillness, and notifies
 * onAlgoFall2022Detected. Every sample past warm-up also produces a semicolon-separated log line.
 * start must run first, because it allocates every buffer and sets the warm-up deadline that the
 * callback reads.
 */
package com.miverel.pti.algofall2022;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;
import com.miverel.pti.common.RotatingBufferIndex;

import java.util.Arrays;

/** Algo fall 2022 detector, communicate with accelerometer interface */
public class AlgoFall2022Detector extends PtiDetector<AlgoFall2022Settings, AlgoFall2022Listener> implements AccelerometerListener {
    private static final String TAG =  AlgoFall2022Detector.class.getSimpleName();

    /**
     * State codes for stateMachine. Only their distinctness matters, because the switch compares
     * them and nothing else.
     */
    private static final int SM_RESET_FALL_DETECTOR = 0x0001;
    private static final int SM_FREEFALL = 0x0002;
    private static final int SM_LEVEL_PSCALAR = 0x0003;
    private static final int SM_IMMOBILITY = 0x0004;

    /**
     * Set to SM_RESET_FALL_DETECTOR by start. On the next sample that state clears every
     * per-episode field below before free fall is checked.
     */
    private int stateMachine;
    private boolean freeFallDetected;
    /**
     * The first under-threshold sample of the current free-fall run sets this, and each later
     * sample measures freeFallDuration from it.
     */
    private long freeFallStartTimestamp;
    /**
     * Stays non-zero from the end of a qualifying free fall until the next reset. The timeout
     * check after the switch applies only while it is set.
     */
    private long freeFallStopTimestamp;
    private long freeFallDuration;
    /**
     * A value of 0 means no still period is being timed in SM_IMMOBILITY.
     */
    private long immobilityStartTimestamp;
    private boolean levelDetected;
    private boolean pscalarDetected;
    /**
     * One index is shared by all five per-sample arrays, so a slot number refers to the same
     * sample in each of them.
     */
    private final RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    private AccSample[] dynamicSamples;
    private double[] pscalar;
    /**
     * A negative offset from the current slot that is kept across samples. It is adjusted a little
     * on each call and never recomputed from scratch.
     */
    private int pscalarIndexAtInterval;
    private long startingTimestamp;
    private Accelerometer accelerometer;
    private final Context context;
    /**
     * Per-slot trapezoid areas for each axis, and those areas summed back over areaTimeInterval.
     * The third array holds the sum of the three axis sums and is compared with levelThreshold.
     */
    private AccSample[] axisAreaSamples;
    private AccSample[] axisSumAreaSamples;
    private double[] axisTotalSumAreaSamples;

    public AlgoFall2022Detector(Context context){
        this.context=context;
    }

    /**
     * Returns false if the settings are invalid or the accelerometer cannot start. Returns true at
     * once if already running with equal settings. Otherwise it stops any run, rebuilds all
     * buffers and subscribes again.
     */
    public boolean start(AlgoFall2022Settings algoFall2022Settings) {
        // check settings
        if (!algoFall2022Settings.areValid()) {
            return false;
        }

        // already running ?
        if (isRunning) {
            // check if new settings whether identical or not
            if (algoFall2022Settings.equals(settings)){
                return true;
            }
            // stop it
            stop();
        }

        Log.i(TAG, "Algo fall 2022 detection is started" +
                " (samplesBuffer="+algoFall2022Settings.getSamplesBuffer()+
                " fallDetectionTimeout="+algoFall2022Settings.getFallDetectionTimeout()+
                " levelThreshold="+algoFall2022Settings.getLevelThreshold()+
                " pscalarInterval="+algoFall2022Settings.getPscalarInterval()+
                " pscalarThreshold="+algoFall2022Settings.getPscalarThreshold()+
                " freeFallThreshold="+algoFall2022Settings.getFreeFallThreshold()+
                " freeFallMinDuration="+algoFall2022Settings.getFreeFallMinDuration()+
                " freeFallMaxDuration="+algoFall2022Settings.getFreeFallMaxDuration()+
                " minDelayBeforeCheckRotation="+algoFall2022Settings.getMinDelayBeforeCheckRotation()+
                " immobilityThreshold="+algoFall2022Settings.getImmobilityThreshold()+
                " immobilityMinDuration="+algoFall2022Settings.getImmobilityMinDuration()+
                " pscalarTimeout="+algoFall2022Settings.getPscalarTimeout()+
                " maxDelayForCheckLevel="+algoFall2022Settings.getMaxDelayForCheckLevel()+
                " areaTimeInterval="+algoFall2022Settings.getAreaTimeInterval()+
                ")");
        settings = algoFall2022Settings;

        // The ring index is sized to the same count as every array, so current() and
        // shiftedIndex() stay inside each array.
        sampleIndex.setBufferSize(algoFall2022Settings.getSamplesBuffer());
        sampleIndex.setCurrent(0);

        pscalarIndexAtInterval = 0;
        // Samples timestamped before this point are only buffered. With the defaults, warm-up ends
        // 2000 + 100 = 2100 ms after the elapsedRealtime reading taken here.
        startingTimestamp = SystemClock.elapsedRealtime()+algoFall2022Settings.getPscalarInterval()+100;

        // init dynamic sample array
        dynamicSamples = new AccSample[algoFall2022Settings.getSamplesBuffer()];
        pscalar = new double[algoFall2022Settings.getSamplesBuffer()];
        axisAreaSamples = new AccSample[algoFall2022Settings.getSamplesBuffer()];
        axisSumAreaSamples = new AccSample[algoFall2022Settings.getSamplesBuffer()];
        axisTotalSumAreaSamples = new double[algoFall2022Settings.getSamplesBuffer()];
        // init dynamic sample array values
        Arrays.fill(pscalar, 100);
        Arrays.fill(axisTotalSumAreaSamples, 0);

        // The sample objects are created once and reused through setters, so the callback never
        // allocates per sample.
        for (int i=0; i<algoFall2022Settings.getSamplesBuffer(); i++) {
            dynamicSamples[i] = new AccSample();
            axisAreaSamples[i] = new AccSample();
            axisSumAreaSamples[i] = new AccSample();
        }
        stateMachine = SM_RESET_FALL_DETECTOR;

        // get acceleromter and start receiving data
        accelerometer = new Accelerometer();
        // If this fails, the method returns before isRunning is set and before this detector is
        // added as a listener.
        if (!accelerometer.startListenWithDelay(context, SensorManager.SENSOR_DELAY_FASTEST, algoFall2022Settings.getSamplesBuffer(), 0.5, 0)) {
            return false;
        }
        // The listener is added only after all buffers exist, so the first callback never meets a
        // null array.
        accelerometer.addListener(this);

        isRunning = true;
        return true;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "Algo fall 2022 detection is stopped");

        // stop accelerometer. The listener is not removed: a detected fall starts the prealarm,
        // which stops this detector inside its own listener call, while the accelerometer loops
        // over its listeners. That accelerometer is unregistered and dropped anyway.
        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer = null;
        }
        isRunning = false;
        return true;
    }

    /**
     * The current slot is filled and used, and the index is advanced once at the end. Both the
     * warm-up path and the full path call increment, so each sample takes exactly one slot.
     */
    @Override
    public void onAccelerometerChanged(AccSample rawSample, AccSample freeFallSample, AccSample centripetalSample, AccSample dynamicSample) {

        long delta, timestamp;

        // All state timing and durations use the raw sample's timestamp.
        timestamp = rawSample.getTimestamp();

        // put sample in sample buffer
        dynamicSamples[sampleIndex.current()].setTimestamp(timestamp);
        dynamicSamples[sampleIndex.current()].setX(dynamicSample.getX());
        dynamicSamples[sampleIndex.current()].setY(dynamicSample.getY());
        dynamicSamples[sampleIndex.current()].setZ(dynamicSample.getZ());

        // wait the delay to avoid starting trigger data (pscalar is equal to 0 ot 100)
        if (timestamp < startingTimestamp){
            // During warm-up the offset is pushed back one step per sample. When warm-up ends it
            // already points roughly pscalarInterval back, so the walk below has little to do.
            pscalar[sampleIndex.current()] = 100;
            // The offset moves back one step for every step the index moves forward, so it keeps
            // pace with the skipped samples, down to the oldest slot the buffer holds.
            if (Math.abs(pscalarIndexAtInterval)<settings.getSamplesBuffer()-1){
                pscalarIndexAtInterval--;
            }
            // The index is advanced here too, because the early return skips the increment at the
            // end.
            sampleIndex.increment();
            return;
        }

        //compute area
        axisAreaSamples[sampleIndex.current()].setTimestamp(dynamicSamples[sampleIndex.current()].getTimestamp());
        // Area values for this slot change only when the sample timestamp exceeds
        // areaTimeInterval. Otherwise the slot keeps what it last held, and the log prints that.
        if (axisAreaSamples[sampleIndex.current()].getTimestamp() > settings.getAreaTimeInterval()){
            long t0=dynamicSamples[sampleIndex.shiftedIndex(-1)].getTimestamp();
            long t1=axisAreaSamples[sampleIndex.current()].getTimestamp();
            double axis_x0=dynamicSamples[sampleIndex.shiftedIndex(-1)].getX();
            double axis_x1=dynamicSamples[sampleIndex.current()].getX();
            // This equals (|x0| + |x1|) / 2 × (t1 − t0), a trapezoid over absolute values. For
            // example, x0 = 2, x1 = 4 and a 10 ms gap give 20 + (40 − 20) / 2 = 30.
            double area_x=Math.abs(axis_x0*(t1-t0))+(Math.abs(axis_x1*(t1-t0))-Math.abs(axis_x0*(t1-t0)))/2;

            double axis_y0=dynamicSamples[sampleIndex.shiftedIndex(-1)].getY();
            double axis_y1=dynamicSamples[sampleIndex.current()].getY();
            double area_y=Math.abs(axis_y0*(t1-t0))+(Math.abs(axis_y1*(t1-t0))-Math.abs(axis_y0*(t1-t0)))/2;

            double axis_z0=dynamicSamples[sampleIndex.shiftedIndex(-1)].getZ();
            double axis_z1=dynamicSamples[sampleIndex.current()].getZ();
            double area_z=Math.abs(axis_z0*(t1-t0))+(Math.abs(axis_z1*(t1-t0))-Math.abs(axis_z0*(t1-t0)))/2;

            int areaSampleIndex=0;
            double sumArea_x=area_x, sumArea_y=area_y, sumArea_z=area_z;
            //sum the areas of the samples inside the area time range
            while ((t1-t0)<settings.getAreaTimeInterval() && Math.abs(areaSampleIndex)<settings.getSamplesBuffer()-1){
                areaSampleIndex--;
                t0=dynamicSamples[sampleIndex.shiftedIndex(areaSampleIndex)].getTimestamp();
                sumArea_x=sumArea_x+axisAreaSamples[sampleIndex.shiftedIndex(areaSampleIndex)].getX();
                sumArea_y=sumArea_y+axisAreaSamples[sampleIndex.shiftedIndex(areaSampleIndex)].getY();
                sumArea_z=sumArea_z+axisAreaSamples[sampleIndex.shiftedIndex(areaSampleIndex)].getZ();
            }
            //insert computed values into array
            axisAreaSamples[sampleIndex.current()].setX((float) area_x);
            axisAreaSamples[sampleIndex.current()].setY((float) area_y);
            axisAreaSamples[sampleIndex.current()].setZ((float) area_z);

            axisSumAreaSamples[sampleIndex.current()].setX((float) sumArea_x);
            axisSumAreaSamples[sampleIndex.current()].setY((float) sumArea_y);
            axisSumAreaSamples[sampleIndex.current()].setZ((float) sumArea_z);

            axisTotalSumAreaSamples[sampleIndex.current()] = axisSumAreaSamples[sampleIndex.current()].getX() + axisSumAreaSamples[sampleIndex.current()].getY() + axisSumAreaSamples[sampleIndex.current()].getZ();
        }


        // compute pscalar using last sample and 'settings.getPscalarInterval()' samples older
        delta = dynamicSamples[sampleIndex.current()].getTimestamp() - dynamicSamples[sampleIndex.shiftedIndex(pscalarIndexAtInterval)].getTimestamp();

        // The offset persists between samples and is only nudged each time, so it tracks the
        // sample about pscalarInterval ms back. The backward walk stops once the span is at least
        // pscalarInterval, and the forward walk stops once the span is at most pscalarInterval.
        // The backward walk is limited to samplesBuffer-1 samples, the forward walk to offset -1.
        if (delta < settings.getPscalarInterval()){
            // With samples every 20 ms and the default 2000 ms interval, the offset settles near
            // −100 and then moves about one step per sample.
            while (delta < settings.getPscalarInterval() && Math.abs(pscalarIndexAtInterval)<settings.getSamplesBuffer()-1){
                pscalarIndexAtInterval--;
                delta = dynamicSamples[sampleIndex.current()].getTimestamp() - dynamicSamples[sampleIndex.shiftedIndex(pscalarIndexAtInterval)].getTimestamp();
            }
        }
        else{
            // Walking forward stops at −1, so the product never compares a sample with itself.
            while (delta > settings.getPscalarInterval() && pscalarIndexAtInterval<-1){
                pscalarIndexAtInterval++;
                delta = dynamicSamples[sampleIndex.current()].getTimestamp() - dynamicSamples[sampleIndex.shiftedIndex(pscalarIndexAtInterval)].getTimestamp();
            }
        }

        // Dot product of the current centripetal sample with the centripetal one at the same offset.
        // It is negative when the two vectors are more than 90 degrees apart.
        pscalar[sampleIndex.current()] = centripetalSample.getX()* accelerometer.getCcSampleShifted(pscalarIndexAtInterval).getX() +
                centripetalSample.getY() * accelerometer.getCcSampleShifted(pscalarIndexAtInterval).getY() +
                centripetalSample.getZ() * accelerometer.getCcSampleShifted(pscalarIndexAtInterval).getZ();

        // check state machine for fall
        switch (stateMachine) {
            // Clears all per-episode state, including freeFallStopTimestamp, which turns off the
            // timeout check below.
            case SM_RESET_FALL_DETECTOR:
                stateMachine = SM_FREEFALL;
                freeFallDetected = false;
                freeFallStartTimestamp = 0;
                freeFallStopTimestamp = 0;
                freeFallDuration = 0;
                immobilityStartTimestamp=0;
                levelDetected=false;
                pscalarDetected=false;
                // fall through: check free fall on this sample too

            case SM_FREEFALL:

                // Free fall requires all three axes to be below the threshold on the same sample.
                // One axis at or above it ends the run.
                if ((Math.abs(freeFallSample.getX()) < settings.getFreeFallThreshold()) &&
                        (Math.abs(freeFallSample.getY()) < settings.getFreeFallThreshold()) &&
                        (Math.abs(freeFallSample.getZ()) < settings.getFreeFallThreshold())) {

                    if (!freeFallDetected) {
                        freeFallStartTimestamp= timestamp;
                    }
                    else if (timestamp - freeFallStartTimestamp >= settings.getFreeFallMaxDuration()) {
                        // A run that reaches freeFallMaxDuration (1000 ms by default) is reported
                        // at once, without the level, rotation or stillness checks.
                        synchronized (listeners) {
                            for (AlgoFall2022Listener listener : listeners) {
                                listener.onAlgoFall2022Detected();
                            }
                        }
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }

                    //freeFallDetected = true means free fall continue
                    freeFallDetected = true;
                    // The duration is stored so the exit branch can compare it with
                    // freeFallMinDuration once the run ends.
                    freeFallDuration = timestamp - freeFallStartTimestamp;
                }
                else {
                    // A run shorter than freeFallMinDuration (40 ms by default) is ignored. A
                    // longer one records the stop time and moves on to the level and rotation
                    // checks.
                    if (!freeFallDetected || (freeFallDuration < settings.getFreeFallMinDuration())) {
                        //freeFallDetected = false means normal conditions (fall has not been detected)
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                    else {
                        //falls was detected and stopped
                        freeFallStopTimestamp = timestamp;
                        stateMachine = SM_LEVEL_PSCALAR;
                    }
                }
                break;
            case SM_LEVEL_PSCALAR:

                //compute level
                if (timestamp - freeFallStopTimestamp < settings.getMaxDelayForCheckLevel()){
                    // The level is tested only within maxDelayForCheckLevel of the free-fall stop
                    // (600 ms by default). Once set, the flag stays true until the next reset.
                    if (axisTotalSumAreaSamples[sampleIndex.current()]>settings.getLevelThreshold()){
                        levelDetected=true;
                    }
                }

                //compute pscalar after last sample and 'settings.getPscalarInterval'
                delta = dynamicSamples[sampleIndex.current()].getTimestamp() - dynamicSamples[sampleIndex.shiftedIndex(-1)].getTimestamp();
                // This does a fresh walk from −1 on every sample instead of reusing the kept
                // offset. Its product overwrites the one computed before the switch.
                int shiftPscalar=-1;
                while (delta < settings.getPscalarInterval() && Math.abs(shiftPscalar)<settings.getSamplesBuffer()-1){
                    shiftPscalar--;
                    delta = dynamicSamples[sampleIndex.current()].getTimestamp() - dynamicSamples[sampleIndex.shiftedIndex(shiftPscalar)].getTimestamp();
                }
                pscalar[sampleIndex.current()] = centripetalSample.getX()* accelerometer.getCcSampleShifted(shiftPscalar).getX() +
                        centripetalSample.getY() * accelerometer.getCcSampleShifted(shiftPscalar).getY() +
                        centripetalSample.getZ() * accelerometer.getCcSampleShifted(shiftPscalar).getZ();

                //detect negative pscalar
                if (pscalar[sampleIndex.current()]< settings.getPscalarThreshold()){
                    // Rotation counts only after minDelayBeforeCheckRotation has passed since the
                    // stop. With the default of 0, any later sample qualifies.
                    if (timestamp - freeFallStopTimestamp > settings.getMinDelayBeforeCheckRotation()){
                        pscalarDetected=true;
                    }
                }

                //reset if there is no level and pscalar detection after fall
                if (timestamp - freeFallStopTimestamp >= settings.getPscalarTimeout()){
                    // The break skips the detection test below, so a sample at or past
                    // pscalarTimeout (980 ms by default) can never report a fall.
                    stateMachine=SM_RESET_FALL_DETECTOR;
                    break;
                }

                //if level and pscalar are detected (either with immobility or fall)
                if (levelDetected && pscalarDetected){
                    // An immobility duration of 0 reports at once instead of entering
                    // SM_IMMOBILITY.
                    if (settings.getImmobilityMinDuration()==0){
                        synchronized (listeners) {
                            for (AlgoFall2022Listener listener : listeners) {
                                listener.onAlgoFall2022Detected();
                            }
                        }
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                    else{
                        // Timing starts at this transition sample. Movement on the next sample
                        // clears it, and stillness then restarts it.
                        immobilityStartTimestamp=timestamp;
                        stateMachine = SM_IMMOBILITY;
                    }
                }

                break;

            case SM_IMMOBILITY:
                //detect immobility in given time gap
                if (Math.abs(dynamicSamples[sampleIndex.current()].getX())< settings.getImmobilityThreshold() && Math.abs(dynamicSamples[sampleIndex.current()].getY())< settings.getImmobilityThreshold() && Math.abs(dynamicSamples[sampleIndex.current()].getZ())< settings.getImmobilityThreshold()){
                    // Set only on the first still sample, so a continuous still period keeps its
                    // original start.
                    if (immobilityStartTimestamp==0){
                        immobilityStartTimestamp=timestamp;
                    }
                }

                else{
                    // Any movement on any axis restarts the stillness wait.
                    immobilityStartTimestamp=0;
                }

                // check immobility
                if (immobilityStartTimestamp != 0 && timestamp - immobilityStartTimestamp >= settings.getImmobilityMinDuration()) {
                    synchronized (listeners) {
                        for (AlgoFall2022Listener listener : listeners) {
                            listener.onAlgoFall2022Detected();
                        }
                    }
                    // reset state machine
                    stateMachine = SM_RESET_FALL_DETECTOR;
                }
                break;
        }

        // Applies in every state while a stop time is set. In practice it bounds SM_IMMOBILITY to
        // fallDetectionTimeout (5000 ms by default) after the free-fall stop, because
        // SM_LEVEL_PSCALAR resets earlier on pscalarTimeout.
        if (freeFallStopTimestamp != 0){
            if (timestamp - freeFallStopTimestamp > settings.getFallDetectionTimeout()){
                stateMachine=SM_RESET_FALL_DETECTOR;
            }
        }

        // notify listener(s)
        synchronized (listeners) {
            // Fields in order: time, raw xyz, dynamic xyz, area xyz, area sums xyz, total sum, dot
            // product, span to the kept offset, slot and offset.
            for (AlgoFall2022Listener listener : listeners) {
                listener.onAlgoFall2022Log(timestamp
                        + ";" + rawSample.getX()
                        + ";" + rawSample.getY()
                        + ";" + rawSample.getZ()
                        + ";" + dynamicSamples[sampleIndex.current()].getX()
                        + ";" + dynamicSamples[sampleIndex.current()].getY()
                        + ";" + dynamicSamples[sampleIndex.current()].getZ()
                        + ";" + axisAreaSamples[sampleIndex.current()].getX()
                        + ";" + axisAreaSamples[sampleIndex.current()].getY()
                        + ";" + axisAreaSamples[sampleIndex.current()].getZ()
                        + ";" + axisSumAreaSamples[sampleIndex.current()].getX()
                        + ";" + axisSumAreaSamples[sampleIndex.current()].getY()
                        + ";" + axisSumAreaSamples[sampleIndex.current()].getZ()
                        + ";" + axisTotalSumAreaSamples[sampleIndex.current()]
                        + ";" + pscalar[sampleIndex.current()] +
                        ";" + (dynamicSamples[sampleIndex.current()].getTimestamp()-dynamicSamples[sampleIndex.shiftedIndex(pscalarIndexAtInterval)].getTimestamp()) +
                        ";" + sampleIndex.current()+
                        ";" + pscalarIndexAtInterval +
                        "\r\n");
            }
        }
        // The index advances only after logging, so the log line reads the slot that was just
        // filled.
        sampleIndex.increment();
    }

}
