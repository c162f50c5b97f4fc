/*
 * Card widget for the countdown timer run by PtiService. setMillisUntilFinished switches the card
 * between two states. At 0, a press opens a TimerMaterialDialog to pick a duration and start the
 * timer; otherwise the card shows the remaining time, and a press asks whether to stop it. Each
 * call first closes a picker that is still showing and replaces the click action. Without a
 * PtiService, choosing start or stop has no effect.
 */
package com.miverel.neoprotect.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.service.PtiService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetTimer extends Widget {
    private final Context context;
    private TimerMaterialDialog timerMaterialDialog;
    /**
     * Stays null after the one-argument constructor until setPtiService is called.
     */
    private PtiService ptiService;


    /**
     * Constructor
     *
     * @param context
     */
    public WidgetTimer(Context context) {
        this.context = context;
        setTitle(context.getResources().getString(R.string.timer));
        setText(context.getResources().getString(R.string.click_to_start));
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_timer));
        setTextRightImage("");
        setSuspendAfterClick(1000);
        // Must come after context is assigned, because the method returns early without it; it
        // sets up the idle state.
        setMillisUntilFinished(0);
    }

    /**
     * Constructor
     *
     * @param context
     * @param ptiService
     */
    public WidgetTimer(Context context, PtiService ptiService) {
        this.context = context;
        this.ptiService = ptiService;
        setTitle(context.getResources().getString(R.string.timer));
        setText(context.getResources().getString(R.string.click_to_start));
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_timer));
        setTextRightImage("");
        setSuspendAfterClick(1000);
        setMillisUntilFinished(0);
    }

    /**
     * Sets the ptiService object
     *
     * @param ptiService
     */
    public void setPtiService(PtiService ptiService) {
        this.ptiService = ptiService;
    }

    /**
     * Sets the timer duration
     *
     * @param millisUntilFinished
     */
    public void setMillisUntilFinished(long millisUntilFinished) {
        if (context == null) return;

        // Closes an open picker, which otherwise stays up after a start with its title changed to
        // the starting text.
        if (timerMaterialDialog != null && timerMaterialDialog.isShowing()) {
            timerMaterialDialog.dismiss();
        }

        if (millisUntilFinished == 0) {
            setText(context.getResources().getString(R.string.click_to_start));
            setImage(ContextCompat.getDrawable(context, R.drawable.ic_timer));
            setTextRightImage("");

            setOnClickListener(() -> {
                timerMaterialDialog = new TimerMaterialDialog(context);
                timerMaterialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                timerMaterialDialog.setTitle(context.getResources().getString(R.string.timer));
                timerMaterialDialog.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                // When the phone may choose the duration, the range is 0 to getTimerMaxTime with
                // the configured value as the default. Otherwise the minimum, maximum and default
                // are all the configured value, so the pickers offer only that one duration, in
                // minutes.
                if (NeoProtectParameters.getInstance().getTimerTimerOnPhone()) {
                    timerMaterialDialog.setMinTime(0);
                    timerMaterialDialog.setMaxTime(NeoProtectParameters.getInstance().getTimerMaxTime());
                    timerMaterialDialog.setTime(NeoProtectParameters.getInstance().getTimerValue());
                }
                else {
                    timerMaterialDialog.setMinTime(NeoProtectParameters.getInstance().getTimerValue());
                    timerMaterialDialog.setMaxTime(NeoProtectParameters.getInstance().getTimerValue());
                    timerMaterialDialog.setTime(NeoProtectParameters.getInstance().getTimerValue());
                }

                timerMaterialDialog.setOnClickListener(duration -> {
                    // The duration is in minutes; 0 can only occur when the range starts at 0, and
                    // it is refused with a toast while the dialog stays open.
                    if (duration == 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.invalid_duration) + " !", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (ptiService != null) {
                            ptiService.startTimer(duration);
                            timerMaterialDialog.setTitle(context.getResources().getString(R.string.starting) + "...");
                        }
                    }
                });

                // create() runs onCreate, which reads the bounds set above, before show().
                timerMaterialDialog.create();
                timerMaterialDialog.show();
            });
        }
        else {
            setText(context.getResources().getString(R.string.click_to_stop));
            // The remaining milliseconds are formatted as a UTC time of day, so the offset from
            // the epoch reads as a duration. For example, 3,725,000 ms gives 01:02:05 with
            // HH:mm:ss, and 125,000 ms gives 02:05 with mm:ss.
            Date date = new Date(millisUntilFinished);
            SimpleDateFormat dateFormat;

            if (millisUntilFinished >= 60 * 60 * 1000) {
                dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // At one hour or more the icon is removed; shorter times keep the timer icon.
                setImage(null);
            }
            else {
                dateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                setImage(ContextCompat.getDrawable(context, R.drawable.ic_timer));
            }
            setTextRightImage(dateFormat.format(date));

            // Stopping needs confirmation; the no button closes the dialog without calling the
            // service.
            setOnClickListener(() -> new AlertDialog.Builder(context)
                    .setMessage(context.getResources().getString(R.string.stop_timer) + " ?")
                    .setPositiveButton(context.getResources().getString(R.string.yes), (dialog, id) -> {
                        if (ptiService != null) {
                            ptiService.stopTimer();
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.no), null)
                    .create()
                    .show()
            );
        }
    }
}
