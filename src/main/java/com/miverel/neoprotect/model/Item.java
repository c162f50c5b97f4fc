/*
 * Holds what a list entry displays, an image, two StringView texts and an alpha, together with
 * click, double-click and long-click actions. Clicks are told apart by the time since the previous
 * click, and suspend blocks all three actions for a given time and reports the start and end
 * through a listener.
 */
package com.miverel.neoprotect.model;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;

public class Item {

    /**
     * Milliseconds; a click arriving within this time of the previous one counts as a double
     * click.
     */
    private static final int DOUBLE_CLICK_TIMEOUT = 300;

    private Drawable image;
    private StringView title;
    private StringView descriptor;
    private int alpha = 255;
    /**
     * Blocks every action while true; it is cleared only by the finish of the latest suspend
     * timer.
     */
    private boolean isSuspended = false;
    private CountDownTimer suspendTimer;
    /**
     * Time of the previous click; the initial 0 makes the first click always a single click.
     */
    private long timestamp = 0L;
    private OnClickListener onClickListener;
    private OnClickListener onDoubleClickListener;
    private OnClickListener onLongClickListener;

    public Item() {
    }

    public Item(Drawable image, StringView title, StringView descriptor) {
        this.image = image;
        this.title = title;
        this.descriptor = descriptor;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public StringView getTitle() {
        return title;
    }

    public void setTitle(StringView title) {
        this.title = title;
    }

    public StringView getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(StringView message) {
        this.descriptor = message;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnDoubleClickListener(OnClickListener onDoubleClickListener) {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    public void setOnLongClickListener(OnClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public boolean onClick() {
        boolean actionDone = false;
        // The timestamp moves on every click, even when suspended or without a listener, so clicks
        // at 1000, 1200 and 1400 ms give one single click, then two double clicks.
        long delta = System.currentTimeMillis() - timestamp;
        timestamp = System.currentTimeMillis();
        // A double click has already fired the single-click action on its first press, because
        // that press is handled alone.
        if (delta > DOUBLE_CLICK_TIMEOUT) {
            // simple click
            if (onClickListener != null) {
                if (!isSuspended) {
                    onClickListener.doAction();
                    actionDone = true;
                }
            }
        }
        else {
            // double click
            if (onDoubleClickListener != null) {
                if (!isSuspended) {
                    onDoubleClickListener.doAction();
                    actionDone = true;
                }
            }
        }
        return actionDone;
    }

    public boolean onLongClick() {
        boolean actionDone = false;
        if (onLongClickListener != null) {
            if (!isSuspended) {
                onLongClickListener.doAction();
                actionDone = true;
            }
        }
        return actionDone;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public void suspend(int timeInMs, final OnStatusChangeListener listener) {
        // Cancelling the earlier timer means a new suspension restarts the full time instead of
        // ending when the old one would.
        if (suspendTimer != null) {
            suspendTimer.cancel();
        }

        // The listener is called at once and must not be null; its end callback comes only when
        // the timer finishes.
        isSuspended = true;
        listener.onSuspend();
        // Equal duration and interval give one tick at start and then onFinish after timeInMs, for
        // example 2000 ms for a two-second suspension.
        suspendTimer = new CountDownTimer(timeInMs, timeInMs) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                isSuspended = false;
                listener.onSuspendFinish();
            }
        }.start();
    }

    public interface OnClickListener {
        void doAction();
    }

    public interface OnStatusChangeListener {
        void onSuspend();
        void onSuspendFinish();
    }
}
