/*
 * Shows a dialog in which the user picks a duration as hours and minutes on two number pickers,
 * and passes the total in minutes to a listener. The setters for time, bounds and color only store
 * values, so they must be called before onCreate runs, which reads them once to build the pickers.
 * The hour picker's change listener then narrows the minute picker's maximum whenever the top hour
 * is selected. The start button reports hour * 60 + minute.
 */
package com.miverel.neoprotect.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;
import com.miverel.neoprotect.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class TimerMaterialDialog extends Dialog {
    
    /**
     * Receives the chosen duration in minutes, computed as hour * 60 + minute; it can be 0 when
     * the bounds start at 0.
     */
    public interface OnClickListener {
        void doAction(int duration);
    }

    private OnClickListener onClickListener;
    private String title = "";
    /**
     * Default, minimum and maximum duration in minutes; onCreate clamps time into [minTime,
     * maxTime] and splits each value into hours (value / 60) and minutes.
     */
    private int time;
    private int maxTime;
    private int minTime;
    /**
     * Used for both the card color and the start button's text color; stays 0 unless set.
     */
    private int backgroundColor;


    /**
     * Constructor
     *
     * @param context
     */
    public TimerMaterialDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Set the listener
     *
     * @param onClickListener
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Set the title
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
        // Before onCreate has set the layout the view is not found, so only the field is stored
        // and onCreate applies it later; once the layout exists, the shown title changes at once.
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * Set the default time (in minutes)
     *
     * @param time
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Set the max time (in minutes)
     *
     * @param maxTime
     */
    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * Set the min time (in minutes)
     *
     * @param minTime
     */
    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    /**
     * Set the dialog background color
     *
     * @param backgroundColor
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timer_material_dialog_layout);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);

        MaterialCardView cardView = findViewById(R.id.card_view);
        cardView.setCardBackgroundColor(backgroundColor);

        // The minimum is applied first and the maximum second, so the maximum wins if minTime
        // exceeds maxTime; e.g. time 200 with bounds 30..120 becomes 120.
        if (time < minTime) {
            time = minTime;
        }

        if (time > maxTime) {
            time = maxTime;
        }

        // Init hour picker
        NumberPicker hourPicker = findViewById(R.id.picker_hour);
        hourPicker.setFormatter(value -> String.format(Locale.getDefault(),"%02d", value));
        // Whole hours only: with minTime 30 and maxTime 150 the hour picker spans 0..2.
        hourPicker.setMinValue(minTime / 60);
        hourPicker.setMaxValue(maxTime / 60);
        hourPicker.setValue(time / 60);

        // Reads the picker's private mInputText field by reflection and removes its input filters;
        // if the field is absent or inaccessible, the stack trace is printed and the filters stay
        // as they were.
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(hourPicker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        }
        catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }

        // Init minute picker
        NumberPicker minutePicker = findViewById(R.id.picker_min);
        minutePicker.setFormatter(value -> String.format(Locale.getDefault(),"%02d", value));

        // From one hour on, every minute of the hour can be picked, like the maximum below.
        if (minTime / 60 > 0) {
            minutePicker.setMinValue(0);
        }
        else {
            // Under one hour the minutes are the whole duration, so minTime itself is the lowest
            // minute; e.g. minTime 15 gives a minimum of 15.
            minutePicker.setMinValue(minTime);
        }

        if (maxTime / 60 > 0) {
            minutePicker.setMaxValue(59);
        }
        else {
            // With maxTime under 60 the hour picker holds only 0, so maxTime is the whole minute
            // range; e.g. 45 gives 0..45.
            minutePicker.setMaxValue(maxTime);
        }
        // The value is set before the top-hour cap below; e.g. time 75 with maxTime 90 gives hour
        // 1 and minute 15, and the cap then lowers the minute maximum to 30.
        minutePicker.setValue(time % 60);

        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(minutePicker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        }
        catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }

        // The dialog may open at the top hour, where the minutes are capped as below.
        if (hourPicker.getValue() == maxTime / 60) {
            minutePicker.setMaxValue(maxTime % 60);
        }

        // Each hour change recomputes only the minute maximum: at hour maxTime / 60 it becomes
        // maxTime % 60, elsewhere 59. The minute minimum set above is left unchanged.
        hourPicker.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
            if (newValue == maxTime / 60) {
                minutePicker.setMaxValue(maxTime % 60);
            }
            else {
                minutePicker.setMaxValue(59);
            }
        });

        ImageView imgClose = findViewById(R.id.iv_close);
        imgClose.setOnClickListener(view -> dismiss());

        Button btnOk = findViewById(R.id.btn_start);
        btnOk.setTextColor(backgroundColor);
        // The dialog is not dismissed here, so the listener decides what follows; with a null
        // listener the button does nothing.
        btnOk.setOnClickListener(view -> {
            if (onClickListener != null) {
                onClickListener.doAction(hourPicker.getValue() * 60 + minutePicker.getValue());
            }
        });
    }
}
