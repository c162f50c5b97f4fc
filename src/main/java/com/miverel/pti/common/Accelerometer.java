package com.miverel.pti.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the default accelerometer. For each event it derives a noise-filtered sample, a
 * centripetal sample from the 0.001 filter, and a background gravity sample as their difference,
 * then passes them to the listeners.
 */
public class Accelerometer implements SensorEventListener {

    private static final String TAG = Accelerometer.class.getSimpleName();

    private AccSample[] filteredSamples;
    /**
     * Ring buffers indexed by sampleIndex; both stay null until a start succeeds.
     */
    private AccSample[] ccSamples;
    private final List<AccelerometerListener> listeners = new ArrayList<>();
    private final RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    private int countFirstIndexes = 0;
    private int samplesDelayBeforeStarting = 0;
    private AccLowPassFilter noiseFilter;
    private AccLowPassFilter ccFilter;
    private Context context;

    public final void addListener(AccelerometerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(AccelerometerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Get the centripetal ACC from the raw ACC samples shifted from a specified index.<br>
     * Indeed ccSamples buffer is updated for the next one.
     *
     * @param shiftIndex Index shifting. E.g. use to get the centripetal ACC sample number 'shiftIndex' backward the last
     *                   sample.
     * @return the centripetal ACC from the raw ACC samples shifted of from a specified index
     */
    public AccSample getCcSampleShifted(int shiftIndex) {
        // Throws NullPointerException if no start has allocated ccSamples.
        return ccSamples[sampleIndex.shiftedIndex(shiftIndex)];
    }


    /**
     * Start listen the accelerometer with specified settings and the default samplesDelayBeforeStarting which is the same as the buffer size
     *
     * @param samplingPeriodUs is the desired time between two consecutive accelerometer events
     * @param bufferSize       the size of buffer to keep the last raw ACC samples
     * @param cutoffFrequency  cutoff frequency used to filter noises in ACC
     * @return true if listening to the accelerometer has started
     */
    public boolean startListen(Context context, int samplingPeriodUs, int bufferSize, double cutoffFrequency) {
        // by default start listen accelerometer after at least a first buffer has been filled
        return startListenWithDelay(context, samplingPeriodUs, bufferSize, cutoffFrequency, bufferSize);
    }

    /**
     * Start listen the accelerometer with specified settings.
     *
     * @param samplingPeriodUs          is the desired time between two consecutive accelerometer events
     * @param bufferSize                the size of buffer to keep the last raw ACC samples
     * @param cutoffFrequency           cutoff frequency used to filter noises in ACC
     * @param samplesDelayBeforeStarting number of ACC samples to neglect before starting processing the samples
     * @return true if listening to the accelerometer has started
     */
    public boolean startListenWithDelay(Context context, int samplingPeriodUs, int bufferSize, double cutoffFrequency,
                                        int samplesDelayBeforeStarting) {
        // The context is kept for stopListen and getMaximumRange, so those must not be called
        // before a start.
        this.context = context;
        // get accelerometer
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (accelerometer != null) {
                // create buffers of ACC samples
                filteredSamples = new AccSample[bufferSize];
                ccSamples = new AccSample[bufferSize];
                for (int i = 0; i < bufferSize; i++) {
                    filteredSamples[i] = new AccSample();
                    ccSamples[i] = new AccSample();
                }

                countFirstIndexes = 0;
                sampleIndex.setBufferSize(bufferSize);
                // start at index 0 of the buffer
                sampleIndex.setCurrent(0);
                this.samplesDelayBeforeStarting = samplesDelayBeforeStarting;
                //Creing noise filter with cutoff desired
                this.noiseFilter = new AccLowPassFilter(cutoffFrequency);
                // Initializing centripetal ACC filter with a cutoff of 0.001
                this.ccFilter = new AccLowPassFilter(0.001);
                Log.i(TAG, "Start listen for accelerometer");
                // samplingPeriodUs may be a SENSOR_DELAY_* constant or a period in microseconds;
                // the system treats the rate as a hint.
                sensorManager.registerListener(this, accelerometer, samplingPeriodUs);
                return true;
            }
        }
        // Error during setup.
        Log.i(TAG, "Error in starting listen for accelerometer !");
        // Reached when there is no SensorManager or no accelerometer; buffers and filters are then
        // left as they were.
        return false;
    }

    public void stopListen() {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Log.i(TAG, "Stop listen for accelerometer");
            // Removes this object from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            // Sensor timestamps are in nanoseconds and this keeps milliseconds, e.g. 5,000,000,000
            // ns becomes 5000 ms.
            final long timeStamp = event.timestamp / 1000000;

            //Create new raw sample
            AccSample rawAcc = new AccSample(x, y, z, timeStamp);

            //Filter the sample
            noiseFilter.setNewSamples(rawAcc, filteredSamples[sampleIndex.current()]);

            //Creating filtered sample
            float xf = filteredSamples[sampleIndex.current()].getX();
            float yf = filteredSamples[sampleIndex.current()].getY();
            float zf = filteredSamples[sampleIndex.current()].getZ();
            // Listeners receive a new object rather than the ring slot, so reusing the slot on a
            // later event does not change what they were given.
            AccSample filteredAcc = new AccSample(xf, yf, zf, timeStamp);

            //Filter the sample
            ccFilter.setNewSamples(rawAcc, ccSamples[sampleIndex.current()]);

            //Create centripetal ACC
            float xc = ccSamples[sampleIndex.current()].getX();
            float yc = ccSamples[sampleIndex.current()].getY();
            float zc = ccSamples[sampleIndex.current()].getZ();
            // Background gravity below is noise-filtered minus centripetal per axis, e.g. filtered
            // x 9.9 and centripetal x 9.7 give 0.2.
            AccSample centripetalAcc = new AccSample(xc, yc, zc, timeStamp);

            // Create background gravity
            AccSample backGroundGravityAcc = new AccSample(xf - xc, yf - yc, zf - zc, timeStamp);

            // The filters still run on skipped events, so their zero-filled history is being
            // replaced before anything is delivered. The counter stops at the threshold and cannot
            // overflow.
            if (countFirstIndexes < samplesDelayBeforeStarting) {
                // we neglect first indexes until we can fill the first buffer
                // because it is related to background gravity
                countFirstIndexes++;
            } else {
                // Listeners run before the index advances, so during a callback the current slot
                // still holds this event's filtered and centripetal samples.
                synchronized (listeners) {
                    // send samples to listeners
                    for (AccelerometerListener listener : listeners) {
                        listener.onAccelerometerChanged(rawAcc, filteredAcc, centripetalAcc, backGroundGravityAcc);
                    }
                }
            }

            // this sample is done we can then increment the buffer index
            sampleIndex.increment();
        }
    }

    /**
     * Query the accelerometer maximum range in m/s^2
     *
     * @return the maximum range of the ACC or -1 if we cannot access the accelerometer
     */
    public float getMaximumRange() {
        // get accelerometer
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The range is in m/s², or -1 when the service or the sensor is unavailable.
        if (sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                return accelerometer.getMaximumRange();
            }
        }
        // error
        return -1;
    }
}
