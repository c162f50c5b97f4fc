/*
 * Shows a full-screen countdown over the lock screen after a pre-alarm and waits for the user to
 * cancel it. onCreate sends the pre-alarm event, starts the timer, and, depending on
 * NeoProtectParameters, raises the volume, loops a sound, vibrates, blinks the flash on a worker
 * thread and listens for motion; it then binds to PtiService. Sliding the control, or a detected
 * move for immobility, closes the activity before the timer ends. If the timer runs out, either
 * PtiService starts the alarm with the finish event or the event is sent and a spoken message is
 * started. onDestroy undoes each effect, cancels the timer so a cancelled pre-alarm cannot still
 * fire, asks the service to stop the pre-alarm and unbinds.
 */
package com.miverel.neoprotect.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.model.RawSoundFiles;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.service.SpeechService;
import com.miverel.neoprotect.util.FlashLightCamera2;
import com.miverel.pti.motion.MotionDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is launched to indicate a pre-alarm and wait for user response.
 * During NEOProtect is counting down, we indicate prealarms:
 * - Start counting down
 * - Circular swipe
 * - Light up flash
 * - Make vibrator vibrate
 * - Play prealarm sound file
 * - move to cancel
 */
public class PrealarmActivity extends AppCompatActivity {

    private static final String TAG = PrealarmActivity.class.getSimpleName();

    // Define prealarm countdown interval.
    private static final int COUNT_DOWN_INTERVAL_S = 1;
    /**
     * A value of -1 means the volume was not changed, so onDestroy restores it only when this
     * holds a saved level.
     */
    private int prevStreamVolume = -1;

    /**
     * Volatile so the flash thread sees the false written by onDestroy on the main thread and
     * leaves its loop.
     */
    private volatile boolean running = true;

    public static final String EXTRA_TITLE = "com.miverel.neoprotect.extra.TITLE";
    /**
     * Duration is read in seconds, with 30 used when the extra is missing.
     */
    public static final String EXTRA_DURATION = "com.miverel.neoprotect.extra.DURATION";
    public static final String EXTRA_SLIDER_EVENT = "com.miverel.neoprotect.extra.SLIDER_EVENT";
    public static final String EXTRA_PREALARM_EVENT = "com.miverel.neoprotect.extra.PREALARM_EVENT";
    public static final String EXTRA_FINISH_EVENT = "com.miverel.neoprotect.extra.FINISH_EVENT";

    private CircleProgressView circleProgressView;
    private CountDownTimer countDownTimer;
    private MediaPlayer mediaPlayer;
    private MotionDetector motionDetector;
    private Event eventSlider;
    private Event eventFinish;

    /**
     * Prealarm service.
     */
    private PtiService ptiService;


    /**
     * Method to get prealarm service.
     *
     * @return the service.
     */
    private PtiService getPtiService() {
        return ptiService;
    }


    /**
     * Defines callbacks for binding Service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The cast to PtiService.LocalBinder only works when the service runs in the same
            // process. Until this callback runs, ptiService is null, so every use goes through a
            // null check.
            ptiService = ((PtiService.LocalBinder) localBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ptiService = null;
        }
    };

    /**
     * Override onCreate method.
     *
     * @param savedInstanceState of type Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow activity to display even when phone is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // On API 27 and later the activity methods replace the window flags used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_prealarm);

        // Hide system bars.
        hideSystemBars();

        // Retrieve events from calling activity.
        eventSlider = (Event) getIntent().getSerializableExtra(PrealarmActivity.EXTRA_SLIDER_EVENT);
        eventFinish = (Event) getIntent().getSerializableExtra(PrealarmActivity.EXTRA_FINISH_EVENT);
        // Events travel as Serializable extras; any of them may be null, and each use is guarded.
        Event eventPrealarm = (Event) getIntent().getSerializableExtra(PrealarmActivity.EXTRA_PREALARM_EVENT);
        if (eventPrealarm != null) {
            // For a fall, the scale and sensitivity go into the event metadata. If building the
            // JSON fails, the event is still sent without it.
            if (eventPrealarm.getType() == EventType.PREALARM_FALL) {
                JSONObject metadataObject = new JSONObject();
                try {
                    // Add fall detection scale in alert metadata.
                    metadataObject.put("scale", Preferences.getAlgoFall2022Scale(this));
                    // Add sensitivity in alert metadata.
                    metadataObject.put("sensitivity", NeoProtectParameters.getInstance().getAlgoFallScale());
                    eventPrealarm.setMetadata(metadataObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Send prealarm event.
            eventPrealarm.send(this, null);
        }

        // Update prealarm title.
        TextView tvTitle = findViewById(R.id.tv_title);
        String title = getIntent().getStringExtra(PrealarmActivity.EXTRA_TITLE);
        if (title != null) {
            tvTitle.setText(title);
        }

        SlideToActView slideToActView = findViewById(R.id.slide_to_cancel);
        slideToActView.setOnSlideCompleteListener(view -> {
            // finishAndRemoveTask leads to onDestroy, which cancels the timer, so the finish event
            // is not sent after a slide.
            finishAndRemoveTask();
            // Send slider event.
            if (eventSlider != null) {
                eventSlider.send(this, null);
            }
        });

        circleProgressView = findViewById(R.id.circle_progress);
        // Value and maximum are equal, so the ring starts full and shrinks toward 0.
        circleProgressView.setValue(getIntent().getIntExtra(PrealarmActivity.EXTRA_DURATION, 30));
        circleProgressView.setMaxValue(getIntent().getIntExtra(PrealarmActivity.EXTRA_DURATION, 30));
        circleProgressView.setTextMode(TextMode.VALUE);

        // The duration is multiplied as a long. With 30 seconds this gives 30 000 ms with a tick
        // every 1000 ms.
        countDownTimer = new CountDownTimer(getIntent().getIntExtra(PrealarmActivity.EXTRA_DURATION, 30) * 1000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "onTick remaining time = " + millisUntilFinished / 1000);
                // Integer division truncates, so 29 800 ms remaining shows 29.
                updateCircleProgressView((int) (millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                // Send finish event when count down timer ends.
                Log.d(TAG, "onFinish");
                // Set to 0 explicitly because the last tick may leave 1 on the ring.
                updateCircleProgressView(0);
                // Send alert event and start alarm.
                if (NeoProtectParameters.getInstance().getAlarmEnable()) {
                    // When the alarm is enabled but the service has not connected, no event is
                    // sent here and the activity just finishes.
                    if (getPtiService() != null) {
                        getPtiService().startAlarm(eventFinish);
                    }
                } else {
                    if (eventFinish != null) {
                        eventFinish.send(PrealarmActivity.this, null);
                        // Only SOS, fall and immobility have a spoken text; other types, or an
                        // empty configured text, start no SpeechService.
                        String message = "";
                        if (eventFinish.getType() == EventType.SOS) {
                            message = NeoProtectParameters.getInstance().getSosText();
                        } else if (eventFinish.getType() == EventType.FALL) {
                            message = NeoProtectParameters.getInstance().getFallText();
                        } else if (eventFinish.getType() == EventType.IMMOBILITY) {
                            message = NeoProtectParameters.getInstance().getImmobilityText();
                        }
                        if (!message.isEmpty()) {
                            Intent speechIntent = new Intent(PrealarmActivity.this, SpeechService.class);
                            speechIntent.putExtra(SpeechService.EXTRA_MESSAGE, message);
                            startService(speechIntent);
                        }
                    }
                }
                // Finishing triggers onDestroy, which stops sound, vibration, flash and motion
                // detection.
                finish();
            }
        };
        countDownTimer.start();

        int prealarmVolume = NeoProtectParameters.getInstance().getPrealarmVolume();
        // -1 keeps the current volume. Otherwise the value is a percent of the music stream
        // maximum, for example 60 with a maximum of 15 gives 15 * 60 / 100 = 9.
        if (prealarmVolume != -1) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Save previous volume.
            prevStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            try {
                // And set new volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * prealarmVolume) / 100, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException ignore) {
            }
        }

        // Play default sound if sound file is provided and volume is not 0%
        int prealarmSoundResourceId = RawSoundFiles.get(NeoProtectParameters.getInstance().getPrealarmSound());
        // RawSoundFiles returns -1 for no sound. A volume of 0 also skips playback, while -1 still
        // plays at the current volume.
        if ((prealarmSoundResourceId != -1) && (prealarmVolume != 0)) {
            mediaPlayer = MediaPlayer.create(PrealarmActivity.this, prealarmSoundResourceId);
            // Loops until onDestroy stops and releases the player.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }

        if (NeoProtectParameters.getInstance().getPrealarmVibrator()) {
            // Vibrate to notice user: '0' to repeat indefinitely.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Pattern: no delay, 400 ms on, 200 ms off; repeat index 0 repeats the whole
                // pattern until cancel in onDestroy.
                vibrator.vibrate(new long[]{0, 400, 200}, 0);
            }
        }

        // The blink loop sleeps, so it runs off the main thread to keep the UI responsive.
        if (NeoProtectParameters.getInstance().getPrealarmFlash()) {
            // Prepare a new thread.
            Thread th = new Thread(runnableFlash);
            // Start it.
            th.start();
        }

        // Acknowledging by movement applies only when the title equals the immobility string and
        // the setting is on.
        if (title != null && title.equals(getResources().getString(R.string.immobility_detected)) && NeoProtectParameters.getInstance().getImmobilityPrealarmAckByMove()) {
            startAckPrealarmByMove();
        }

        // Bind to PtiService.
        Intent intent = new Intent(this, PtiService.class);
        // Flags 0 means this binding does not create the service; the connection callback runs
        // only if PtiService exists.
        bindService(intent, mConnection, 0);
    }


    /**
     * Override destroy method.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Free count down timer.
        if (countDownTimer != null) {
            // Without this cancel, onFinish could still run after a slide or a detected move and
            // raise the alarm.
            countDownTimer.cancel();
        }

        // Stop mediaplayer if it still plays, and free it in any case.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Free vibrator.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();

        // Stop flash thread.
        running = false;

        if (prevStreamVolume != -1) {
            // Restore previous volume.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevStreamVolume, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException ignore) {
            }
        }

        if (motionDetector != null) {
            // Free motion detector.
            motionDetector.stop();
            motionDetector = null;
        }

        if (getPtiService() != null) {
            // Tells the service the pre-alarm is over in every case: slide, move or timer end.
            getPtiService().stopPrealarm();
        }

        // The binding made in onCreate is released whether or not the service connected.
        unbindService(mConnection);
    }


    /**
     * Override back pressed: back button is disabled during prealarm.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Update circle progress view.
     *
     * @param remainingTimeInSeconds of type int
     */
    private void updateCircleProgressView(int remainingTimeInSeconds) {
        // Guards against a tick arriving before the view is set.
        if (circleProgressView != null) {
            circleProgressView.setValue(remainingTimeInSeconds);
        }
    }


    /**
     * Runnable lighting the flash.
     */
    private final Runnable runnableFlash = () -> {
        // Without a flash the thread ends at once; otherwise it blinks at 1 Hz, 500 ms on and 500
        // ms off.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            FlashLightCamera2 flash = new FlashLightCamera2(PrealarmActivity.this);
            flash.open();

            // The flag is checked once per cycle, so the flash can stay active up to about a
            // second after onDestroy.
            while (running) {
                flash.turnOn();

                try {
                    // Sleep ON during 500ms.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                flash.turnOff();

                try {
                    // Sleep OFF during 500ms.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Acknowledge the prealarm when a move is detected.
     */
    private void startAckPrealarmByMove() {
        // A detected move closes the activity like the slider does, but unlike the slider it sends
        // no event; onDestroy then stops the detector.
        motionDetector = new MotionDetector(this);
        motionDetector.addListener(this::finishAndRemoveTask);
        motionDetector.start(0.3f);
    }

    /**
     * Hides the status and navigation bars, letting a swipe show them for a moment; does nothing
     * if no insets controller is available.
     */
    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController == null) {
            return;
        }
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }
}
