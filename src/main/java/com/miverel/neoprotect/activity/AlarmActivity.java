/*
 * Shows the alarm screen for the Event passed in the launching intent: it sends the event, reports
 * success or failure in the status views, and asks SpeechService to speak the configured SOS, fall
 * or immobility text. When parameters allow the user to end the alarm, a slider stops it through
 * the bound PtiService and closes the task. For the first timeout seconds the slider is labelled
 * as a false alarm, and the label it shows when slid decides the stop reason. The screen also
 * closes when an ACTION_FINISH_ALARM_ACTIVITY broadcast arrives.
 */
package com.miverel.neoprotect.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.network.ResponseCallback;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.service.SpeechService;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Broadcast action that FinishReceiver reacts to; sending it closes this screen and removes
     * its task.
     */
    public static final String ACTION_FINISH_ALARM_ACTIVITY = "com.miverel.neoprotect.action.FINISH_ALARM_ACTIVITY";
    /**
     * Extra key holding the serialized Event; without it nothing is sent or spoken, but the slider
     * setup still runs.
     */
    public static final String EXTRA_EVENT = "com.miverel.neoprotect.extra.EVENT";

    /**
     * Non-null only while bound; it stays null until onServiceConnected and returns to null on
     * disconnection, so every use checks it first.
     */
    private PtiService ptiService;

    private FinishReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm);

        Event event = (Event) getIntent().getSerializableExtra(EXTRA_EVENT);
        if (event != null) {
            // Both callback branches only restyle the status views and hide the progress bar,
            // green check on success and red error icon on failure; each view lookup is
            // null-checked.
            event.send(this, new ResponseCallback() {
                @Override
                public void onResponseSuccessful(String text) {
                    TextView tvStatus = findViewById(R.id.tv_status);
                    if (tvStatus != null) {
                        tvStatus.setText(getResources().getString(R.string.alarm_sent));
                    }

                    ImageView ivStatus = findViewById(R.id.iv_status);
                    if (ivStatus != null) {
                        ivStatus.setVisibility(View.VISIBLE);
                        ivStatus.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(AlarmActivity.this, R.color.green)));
                        ivStatus.setImageDrawable(ContextCompat.getDrawable(AlarmActivity.this, R.drawable.ic_check_circle));
                    }

                    ProgressBar progressBar = findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onResponseError(String text) {
                    TextView tvStatus = findViewById(R.id.tv_status);
                    if (tvStatus != null) {
                        tvStatus.setText(getResources().getString(R.string.fail_send));
                    }

                    ImageView ivStatus = findViewById(R.id.iv_status);
                    if (ivStatus != null) {
                        ivStatus.setVisibility(View.VISIBLE);
                        ivStatus.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(AlarmActivity.this, R.color.red)));
                        ivStatus.setImageDrawable(ContextCompat.getDrawable(AlarmActivity.this, R.drawable.ic_error_circle));
                    }

                    ProgressBar progressBar = findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            // Starts empty, so any other event type, or an empty configured text, starts no
            // speech.
            String message = "";
            if (event.getType() == EventType.SOS) {
                message = NeoProtectParameters.getInstance().getSosText();
            }
            else if (event.getType() == EventType.FALL) {
                message = NeoProtectParameters.getInstance().getFallText();
            }
            else if (event.getType() == EventType.IMMOBILITY) {
                message = NeoProtectParameters.getInstance().getImmobilityText();
            }
            if (!message.isEmpty()) {
                Intent speechIntent = new Intent(this, SpeechService.class);
                speechIntent.putExtra(SpeechService.EXTRA_MESSAGE, message);
                startService(speechIntent);
            }
        }

        SlideToActView slideToActFinish = findViewById(R.id.slide_to_act_finish);
        // When finishing by the user is disabled, the slider is hidden and only the finish
        // broadcast closes the screen.
        if (NeoProtectParameters.getInstance().getAlarmFinishByUser()) {
            // A timeout of zero or less skips the false-alarm phase, and the slider keeps its
            // layout label.
            if (NeoProtectParameters.getInstance().getAlarmSliderFalseAlarmTimeout() > 0) {
                slideToActFinish.setText(getResources().getString(R.string.false_alarm));

                // Interval equals the duration, so onTick does nothing useful and only onFinish
                // matters. For a timeout of 30 the timer runs 30,000 ms; a slide before then sends
                // "slider,<false alarm text>", a slide afterwards sends "slider".
                new CountDownTimer(NeoProtectParameters.getInstance().getAlarmSliderFalseAlarmTimeout() * 1000L,
                        NeoProtectParameters.getInstance().getAlarmSliderFalseAlarmTimeout() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        slideToActFinish.setText(getResources().getString(R.string.finish));
                    }
                }.start();
            }

            slideToActFinish.setOnSlideCompleteListener((view) -> {
                // The label at the moment of sliding decides the stop reason. It is compared to
                // the localized string, so the label and this check must use the same resource.
                // Without a connected service no stop can be sent, and the screen just closes.
                if (ptiService != null) {
                    if (slideToActFinish.getText().equals(getResources().getString(R.string.false_alarm))) {
                        ptiService.stopAlarm("slider," + getResources().getString(R.string.false_alarm));
                    }
                    else {
                        ptiService.stopAlarm("slider");
                    }
                }
                finishAndRemoveTask();
            });
        }
        else {
            slideToActFinish.setVisibility(View.GONE);
        }

        // Flag 0 omits BIND_AUTO_CREATE, so this binding never creates PtiService; ptiService is
        // set only while the service exists.
        bindService(new Intent(this, PtiService.class), mConnection, 0);

        finishReceiver = new FinishReceiver();
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH_ALARM_ACTIVITY));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The binding made in onCreate is released whether or not the service connected.
        unbindService(mConnection);

        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    /**
     * Not calling super means a back press does nothing here.
     */
    @Override
    public void onBackPressed() {
        // Block the back button
    }

    /**
     * The same instance is passed to bindService and unbindService, which must match for the
     * unbind to succeed.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to PtiService, cast the IBinder and get the PtiService instance
            PtiService.LocalBinder binder = (PtiService.LocalBinder) service;
            ptiService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ptiService = null;
        }
    };

    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the finish action closes the screen and its task; any other action is ignored.
            if (action.equals(ACTION_FINISH_ALARM_ACTIVITY)) {
                finishAndRemoveTask();
            }
        }
    }
}
