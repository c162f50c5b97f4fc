/*
 * A hold-to-confirm button: a Material card holding a progress bar and a label. After a long
 * press, a CountDownTimer fills the bar over duration milliseconds and runs the action only if the
 * button is still pressed at the end. Letting go early resets the bar and stops the timer. The
 * bar's maximum is kept equal to duration, so its progress counts elapsed milliseconds.
 */
package com.miverel.neoprotect.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.miverel.neoprotect.R;

public class ProgressButton extends MaterialCardView {

    public interface OnLongClickListener {
        void doAction();
    }

    private ProgressBar progressBar;
    private TextView textView;
    /**
     * Hold time in milliseconds, also used as the progress bar's maximum.
     */
    private int duration = 1000;
    private OnLongClickListener onLongClickListener;

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public String getText() {
        return textView.getText().toString();
    }

    public int getTextColor() {
        return textView.getCurrentTextColor();
    }

    public void setTextColor(int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Sets the bar's track tint, not the card's background, and takes a ColorStateList, so it
     * overloads View's int version.
     */
    public void setBackgroundColor(ColorStateList color) {
        progressBar.setProgressBackgroundTintList(color);
    }

    public ColorStateList getBackgroundColor() {
        return progressBar.getProgressBackgroundTintList();
    }

    public void setProgressColor(ColorStateList color) {
        progressBar.setProgressTintList(color);
    }

    public ColorStateList getProgressColor() {
        return progressBar.getProgressTintList();
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Keeps the bar's maximum equal to the new duration, so progress stays in milliseconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        if (progressBar != null) {
            progressBar.setMax(duration);
        }
    }

    /**
     * Returns this class's own listener type, not a View.OnLongClickListener. View already has a
     * getOnLongClickListener() returning its own type, so this getter cannot share that name.
     */
    public ProgressButton.OnLongClickListener getLongClickListener() {
        return onLongClickListener;
    }

    /**
     * Stores the action run once the hold completes. It is a different type from
     * View.OnLongClickListener, so it does not replace the long-click handler set in init.
     */
    public void setOnLongClickListener (ProgressButton.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.materialCardViewStyle);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.progress_button_view, this);
        this.progressBar = findViewById(R.id.progress_bar);
        this.progressBar.setMax(duration);
        this.textView = findViewById(R.id.text_view);
        // The action only fires if the button stays pressed for the whole duration
        setOnLongClickListener(v -> {
            // Asks for a tick every millisecond so the bar moves smoothly; actual ticks come as
            // often as the main thread allows.
            new CountDownTimer(duration, 1) {
                public void onTick(long millisUntilFinished) {
                    // Cancelling here stops the timer before onFinish, so a released button never
                    // runs the action.
                    if (!isPressed()) {
                        progressBar.setProgress(0);
                        cancel();
                    }
                    else {
                        // Elapsed time: with duration 1000 and 300 ms left, progress is 700 of a
                        // maximum of 1000.
                        progressBar.setProgress((int) (duration - millisUntilFinished));
                    }
                }
                public void onFinish() {
                    progressBar.setProgress(0);
                    if (onLongClickListener != null) {
                        onLongClickListener.doAction();
                    }
                }
            }.start();
            return true;
        });

    }



}
