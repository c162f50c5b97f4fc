/*
 * Draws a round SOS badge as a system overlay window and broadcasts ACTION_BADGE_SOS once the user
 * has held it long enough for its progress ring to fill. show builds the window, inflates the view
 * and wires a touch listener that starts or resets the fill animation; an animation-state listener
 * then checks whether the fill finished. One view reference is shared by show, remove, setAlpha
 * and the color helper, so they act on whatever show last inflated, and setAlpha and remove do
 * nothing before the first show.
 */
package com.miverel.neoprotect.pti;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.CircleProgressView;

import com.miverel.neoprotect.R;

public class BadgeSos {
    public static final String ACTION_BADGE_SOS = "com.miverel.neoprotect.action.BADGE_SOS";
    private CircleProgressView circleProgressView;
    private final int height;
    private final int width;
    /**
     * Stored in tenths and divided by 10 when applied, so 7 gives an opacity of 0.7 and 10 is
     * fully opaque.
     */
    private final int alpha;
    private final Context context;

    public BadgeSos(Context context, int height, int width, int alpha) {
        this.context = context;
        this.height = height;
        this.width = width;
        this.alpha = alpha;
    }

    public void setSize(int height, int width) {
    }

    /**
     * x and y are offsets from the top-left corner because gravity is START|TOP. Each call
     * inflates a new view and replaces circleProgressView, so remove() only reaches the view
     * added last.
     */
    public void show(int x, int y) {
        // NOT_FOCUSABLE keeps the overlay from taking key focus and NOT_TOUCH_MODAL lets touches
        // outside the badge reach the windows behind it; the fixed height and width set below
        // replace WRAP_CONTENT.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = x;
        params.y = y;
        params.height = height;
        params.width = width;
        // TYPE_APPLICATION_OVERLAY exists only from Android O, so older releases fall back to
        // TYPE_PHONE; the type passed to the constructor above is replaced in either case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layout is a CircularProgressView
        circleProgressView = (CircleProgressView) inflater.inflate(R.layout.badge_sos_view, null);
        circleProgressView.setAlpha(alpha / 10f);

        // keep size depending of button size
        int padding = (int) ((height - height * 100 / 130) * 0.5);
        circleProgressView.setPadding(padding, padding, padding, padding);

        circleProgressView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrate();
                    setColorCircleProgressView(ContextCompat.getColor(context, R.color.orange));
                    circleProgressView.setValue(0);
                    // The value climbs from 0 to 100 over 1500 ms. ACTION_UP or ACTION_CANCEL resets
                    // it to 0, so releasing before the end never reaches 100 and sends nothing.
                    circleProgressView.setValueAnimated(100, 1500);
                    circleProgressView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setColorCircleProgressView(ContextCompat.getColor(context, R.color.red));
                    circleProgressView.setValue(0);
                    circleProgressView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0);
                    break;
            }
            // Returning true consumes ACTION_DOWN, which Android requires before it delivers the
            // later ACTION_UP or ACTION_CANCEL to this listener.
            return true;
        });

        // Only an IDLE state with the value at 100 means the hold completed, because a release
        // sets the value back to 0 first.
        circleProgressView.setOnAnimationStateChangedListener(animState -> {
            if ((animState == AnimationState.IDLE) && (circleProgressView.getCurrentValue() == 100))
                context.sendBroadcast(new Intent(ACTION_BADGE_SOS));
        });

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null)
            windowManager.addView(circleProgressView, params);
    }

    /**
     * The parent check makes remove before show, or a second remove, do nothing instead of asking
     * the window manager to drop a view it does not hold.
     */
    public void remove() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null)
            if (circleProgressView != null)
                if (circleProgressView.getParent() != null)
                    windowManager.removeView(circleProgressView);
    }

    public void setAlpha(int alpha) {
        if (circleProgressView != null)
            circleProgressView.setAlpha(alpha / 10f);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                v.vibrate(50);
        }
    }

    /**
     * All four parts get one color so the badge reads as a single disc: orange while pressed, red
     * at rest.
     */
    private void setColorCircleProgressView(int color) {
        circleProgressView.setFillCircleColor(color);
        circleProgressView.setRimColor(color);
        circleProgressView.setInnerContourColor(color);
        circleProgressView.setOuterContourColor(color);
    }
}
