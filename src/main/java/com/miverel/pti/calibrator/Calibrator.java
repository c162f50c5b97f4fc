package com.miverel.pti.calibrator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;
import com.miverel.pti.common.RotatingBufferIndex;

/**
 * Calibrate ACC of the phone.
 * <ul>
 * <li>the accelerometer sampling periods,</li>
 * <li>and the ACC max sensed.</li>
 * </ul>
 */
public class Calibrator extends PtiDetector<CalibratorSettings, CalibratorListener> {

    private static final String TAG = Calibrator.class.getSimpleName();

    /**
     * Size given to the accelerometer buffer and the rotating sample index, and the count at which
     * countFirstIndexes stops growing.
     */
    private static final int NUMBER_OF_SAMPLES = 1000;

    private CountDownTimer startDelayTimer;
    private CountDownTimer screenOnTimer;
    private ScreenOnOffReceiver screenOnOffReceiver;
    private CountDownTimer screenOffTimer;
    private Long startTimestamp;
    private float maxAcc;
    private long cntSamples;
    private Accelerometer accelerometer;
    private int countFirstIndexes = 0;
    private final RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    private double periodScreenOn;
    private double periodScreenOff;
    private final Context context;

    /**
     * Runs once per delivered accelerometer event, and only the raw sample is used here. Because
     * startListen's delay equals the 1000 buffer size passed below, the first 1000 sensor events
     * never reach this listener.
     */
    private final AccelerometerListener accelerometerListener = new AccelerometerListener() {
        @Override
        public void onAccelerometerChanged(AccSample rawAcc, AccSample filteredAcc, AccSample centripetalAcc,
                                           AccSample backGroundGravityAcc) {
            // counting ACC samples
            cntSamples++;

            // we search the max in raw ACC samples
            float oldMaxAcc = maxAcc;
            // The max is taken per axis, not over the vector magnitude. Since it restarts at 0, a
            // negative reading never raises it: (3.1, -12.0, 9.8) gives 9.8, not 12.0.
            maxAcc = Math.max(maxAcc, Math.max(rawAcc.getX(), Math.max(rawAcc.getY(), rawAcc.getZ())));
            // Listeners hear only about increases, so a steady signal produces no further calls
            // after its first peak.
            if (oldMaxAcc != maxAcc) {
                // Sending the max ACC detected to the listener
                synchronized (listeners) {
                    for (CalibratorListener listener : listeners) {
                        listener.onMaxAccDetected(maxAcc);
                    }
                }
            }

            // The counter stops at NUMBER_OF_SAMPLES so it cannot overflow; the index advances on
            // every sample either way.
            if (countFirstIndexes < NUMBER_OF_SAMPLES) {
                countFirstIndexes++;
                sampleIndex.increment();
            } else {
                sampleIndex.increment();
            }
        }

    };


    public Calibrator(Context context) {
        super();
        this.context = context;
    }

    /**
     * Start measuring the accelerometer sampling periods and the acc max.
     *
     * @return true is calibration can be started
     */
    public boolean start(int durationScreenOn, int durationScreenOff) {
        // Settings are checked before anything is touched, so invalid durations leave a running
        // calibration as it was.
        CalibratorSettings calibratorSettings = new CalibratorSettings(durationScreenOn, durationScreenOff);
        if (!calibratorSettings.areValid())
            return false;

        if (isRunning) {
            // equals compares only the two durations, so a repeated call with the same values
            // keeps the current measurements.
            if (calibratorSettings.equals(settings))
                // already running and same settings => nothing to do
                return true;
            else
                // already running but settings change => restart
                stop();
        }

        Log.d(TAG, "Calibration of accelerometer is started (duration screen ON/OFF = "
                + durationScreenOn + "s/" + durationScreenOff + "s)");
        // store settings
        this.settings = calibratorSettings;

        // initializations
        cntSamples = 0;
        // -1 means not measured yet, and the screen receiver starts a window only while the value
        // is still -1. A finished window sets 0 or more, so each screen state is measured at most
        // once per start.
        periodScreenOn = -1;
        periodScreenOff = -1;
        maxAcc = 0;
        sampleIndex.setBufferSize(NUMBER_OF_SAMPLES);
        sampleIndex.setCurrent(0);
        countFirstIndexes = 0;

        // creation and start listen of accelerometer
        accelerometer = new Accelerometer();
        accelerometer.addListener(accelerometerListener);
        // The 0.2 cutoff must be one of the values AccLowPassFilter has coefficients for.
        boolean ok = accelerometer.startListen(context, SensorManager.SENSOR_DELAY_FASTEST, NUMBER_OF_SAMPLES, 0.2);
        // Returning here leaves isRunning false, with no timer or receiver created.
        if (!ok) {
            return false;
        }

        // Converts m/s² to G, e.g. 39.2 / 9.81 rounds to 4G. An unavailable sensor reports -1,
        // which logs as 0G.
        Log.d(TAG, "Accelerometer maximum range = " + Math.round(accelerometer.getMaximumRange() / 9.81) + "G");

        // Measuring begins 5 s after start. Screen changes during this delay are not seen, because
        // the receiver is only registered when it ends. Ticks are ignored.
        startDelayTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // nothing to do
            }

            public void onFinish() {
                // create receiver to wait for screen ON and OFF
                screenOnOffReceiver = new ScreenOnOffReceiver();
                final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                // Screen on/off broadcasts are delivered only to receivers registered at runtime,
                // so this receiver must be registered here in code.
                context.registerReceiver(screenOnOffReceiver, filter);

                // start the timer matching the current screen state
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // No broadcast reports the state the screen is already in, so the first window is
                // chosen from isInteractive.
                if (powerManager.isInteractive()) {
                    stopScreenOffTimer();
                    startScreenOnTimer();
                } else {
                    stopScreenOnTimer();
                    startScreenOffTimer();
                }
            }

        }.start();

        // we can now consider that the handler is running
        isRunning = true;
        return true;
    }

    /**
     * Stop measuring the periods and the acc max.
     *
     * @return true
     */
    @Override
    public boolean stop() {
        Log.d(TAG, "Calibration of accelerometer is stopped");

        // make the screen ON/OFF receiver unregistered
        if (screenOnOffReceiver != null) {
            // unregisterReceiver throws for a receiver that is not registered, so it is only
            // called while the field is set. Nulling the field makes a second stop harmless.
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }
        // stop Timers, the start delay's too, so it cannot register the receiver after this stop
        if (startDelayTimer != null) {
            startDelayTimer.cancel();
            startDelayTimer = null;
        }
        stopScreenOnTimer();
        stopScreenOffTimer();

        // stop accelerometer
        if (accelerometer != null) {
            // Listening stops before the listener is detached. Nulling the field makes repeated
            // stop calls skip this block.
            accelerometer.stopListen();
            accelerometer.removeListener(accelerometerListener);
            accelerometer = null;
        }

        // we can now consider that the handler is stopped
        isRunning = false;
        return true;
    }

    /**
     * Start timer to calibrate accelerometer sampling period when screen is ON
     */
    private void startScreenOnTimer() {
        // Both windows share cntSamples and startTimestamp, so starting one discards any partial
        // count of the other. Callers stop the other timer first.
        cntSamples = 0;
        startTimestamp = System.currentTimeMillis();

        // starting timer to measure period
        screenOnTimer = new CountDownTimer(1000L * settings.getDurationScreenOn(), 60000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // nothing
            }

            // The period is ms per sample over the wall-clock window, e.g. 60000 ms / 12000
            // samples = 5 ms. With no samples the result is 0, avoiding a division by zero.
            @Override
            public void onFinish() {
                // compute sampling period
                if (cntSamples > 0)
                    periodScreenOn = (System.currentTimeMillis() - startTimestamp) / (double) cntSamples;
                else
                    periodScreenOn = 0;

                Log.d(TAG, "measured accelerometer sampling period when screen is ON = " + periodScreenOn + "ms");

                // Sending the period measured to the listener
                synchronized (listeners) {
                    for (CalibratorListener listener : listeners) {
                        listener.onScreenOnSamplingPeriodMeasured(periodScreenOn);
                    }
                }
            }
        };
        screenOnTimer.start();
    }


    /**
     * Stop the timer to calibrate  accelerometer sampling period when screen is ON
     */
    private void stopScreenOnTimer() {
        if (screenOnTimer != null) {
            screenOnTimer.cancel();
            screenOnTimer = null;
        }
    }


    /**
     * Start timer to calibrate accelerometer sampling period when screen is OFF
     */
    private void startScreenOffTimer() {
        cntSamples = 0;
        startTimestamp = System.currentTimeMillis();

        // starting timer to measure period
        screenOffTimer = new CountDownTimer(1000L * settings.getDurationScreenOff(), 60000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // nothing
            }

            // Same computation as the screen ON window; 0 means no sample arrived during it.
            @Override
            public void onFinish() {
                // compute sampling period
                if (cntSamples > 0)
                    periodScreenOff = (System.currentTimeMillis() - startTimestamp) / (double) cntSamples;
                else
                    periodScreenOff = 0;

                Log.d(TAG, "measured accelerometer sampling period when screen is OFF = " + periodScreenOff + "ms");

                // Sending the period measured to the listener
                synchronized (listeners) {
                    for (CalibratorListener listener : listeners) {
                        listener.onScreenOffSamplingPeriodMeasured(periodScreenOff);
                    }
                }
            }

        };
        screenOffTimer.start();
    }


    /**
     * Stop the timer to calibrate  accelerometer sampling period when screen is OFF
     */
    private void stopScreenOffTimer() {
        if (screenOffTimer != null) {
            screenOffTimer.cancel();
            screenOffTimer = null;
        }
    }


    /**
     * Receiver to manage Screen ON/OFF
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A screen event after its period has been measured changes nothing. A cancelled
            // window leaves its period at -1, so the next matching event restarts it from a zero
            // count.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // the screen ON is detected
                Log.d(TAG, "Screen ON is detected");
                // stop Screen OFF timer
                stopScreenOffTimer();

                // if this is the first time to calibrate the accelerometer when the screen is on
                if (periodScreenOn == -1) {
                    // start screen ON timer
                    startScreenOnTimer();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // the screen OFF in detected
                Log.d(TAG, "Screen OFF is detected");
                // stop screen ON timer
                stopScreenOnTimer();

                // if this is the first time to calibrate the accelerometer when the screen is off
                if (periodScreenOff == -1) {
                    // start screen OFF timer
                    startScreenOffTimer();
                }
            }
        }
    }
}
