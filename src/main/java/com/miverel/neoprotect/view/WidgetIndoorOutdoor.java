/*
 * Card widget that shows the indoor/outdoor state and lets the user report a change by pressing
 * it. Each of the three state methods rewrites the title, text, image and click handling. A press
 * vibrates for 50 ms and sends a broadcast with IndoorOutdoorDetector's indoor or outdoor
 * button-press action. The constructor starts the widget in the undefined state.
 */
package com.miverel.neoprotect.view;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.pti.IndoorOutdoorDetector;
import com.miverel.neoprotect.util.Vibrator;

public class WidgetIndoorOutdoor extends Widget {

    private final Context context;


    /**
     * Constructor
     *
     * @param context
     */
    public WidgetIndoorOutdoor(Context context) {
        this.context = context;

        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setTextRightImage("");
        // Once an action has run, the adapter ignores clicks on the card for 1000 ms.
        setSuspendAfterClick(1000);

        setUndefinedState();
    }

    /**
     * Sets the undefined indoor-outdoor state
     */
    public void setUndefinedState() {
        // Without a context nothing can be looked up or broadcast, so the widget is left as it is.
        if (context == null) return;

        setTitle(NeoProtectParameters.getInstance().getIndoorOutdoorUnknownText());
        setText("Appui simple/long pour Int/Ext.");
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_question_circle));

        // In the undefined state a single press reports indoor and a long press reports outdoor.
        setOnClickListener(() -> {
            // Vibration for single press
            Vibrator.vibrate(context, 50);

            // Send broadcast for indoor button press
            context.sendBroadcast(new Intent(IndoorOutdoorDetector.ACTION_BP_INDOOR));
        });

        setOnLongClickListener(() -> {
            // Vibration for long press
            Vibrator.vibrate(context, 50);

            // Send broadcast for outdoor button press
            context.sendBroadcast(new Intent(IndoorOutdoorDetector.ACTION_BP_OUTDOOR));
        });
    }

    /**
     * Sets the indoor state
     */
    public void setIndoorState() {
        if (context == null) return;

        setTitle(NeoProtectParameters.getInstance().getIndoorOutdoorIndoorText());
        setText(context.getResources().getString(R.string.single_press_to_switch_to) + " " + NeoProtectParameters.getInstance().getIndoorOutdoorOutdoorText());
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_baseline_home_24));

        // Only the single press is replaced here; a long-click listener set by setUndefinedState
        // stays registered, so a long press still reports outdoor.
        setOnClickListener(() -> {
            // Vibration for single press
            Vibrator.vibrate(context, 50);

            // Send broadcast for outdoor button press
            context.sendBroadcast(new Intent(IndoorOutdoorDetector.ACTION_BP_OUTDOOR));
        });
    }

    /**
     * Sets the outdoor state
     */
    public void setOutdoorState() {
        if (context == null) return;

        setTitle(NeoProtectParameters.getInstance().getIndoorOutdoorOutdoorText());
        setText(context.getResources().getString(R.string.single_press_to_switch_to) + " " + NeoProtectParameters.getInstance().getIndoorOutdoorIndoorText());
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_baseline_wb_sunny_24));

        // From outdoor, a single press reports indoor, the mirror of setIndoorState.
        setOnClickListener(() -> {
            // Vibration for single press
            Vibrator.vibrate(context, 50);

            // Send broadcast for indoor button press
            context.sendBroadcast(new Intent(IndoorOutdoorDetector.ACTION_BP_INDOOR));
        });
    }
}
