/*
 * A plain holder of a tile's look and actions: setters fill it and getters hand the values to the
 * drawing code, with no checks, so an unset field stays null, or 0 for the colour and the delay.
 */
package com.miverel.neoprotect.view;

import android.graphics.drawable.Drawable;

/**
 * Content and actions of one main-screen tile; WidgetAdapter draws it into a CardView. A
 * suspendAfterClick of 0 ms keeps the tile clickable right after an action.
 */
public class Widget {

    private String title;
    private String text;
    /**
     * The Drawable itself is kept, so one Drawable set on two tiles is a single object shared by
     * both.
     */
    private Drawable image;
    private String textRightImage;
    private int backgroundColor;
    private int suspendAfterClick;
    private OnClickListener onClickListener;
    private OnClickListener onLongClickListener;
    private OnClickListener onDoubleClickListener;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getTextRightImage() {
        return textRightImage;
    }

    public void setTextRightImage(String textRightImage) {
        this.textRightImage = textRightImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getSuspendAfterClick() {
        return suspendAfterClick;
    }

    public void setSuspendAfterClick(int suspendAfterClick) {
        this.suspendAfterClick = suspendAfterClick;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Replaces any earlier listener; a tile holds one action per kind of gesture.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public OnClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    public void setOnLongClickListener(OnClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public OnClickListener getOnDoubleClickListener() {
        return onDoubleClickListener;
    }

    /**
     * One callback type serves the tap, the long press and the double tap; doAction takes no
     * argument, so the action gets nothing from the tile or the view that fired it.
     */
    public interface OnClickListener {
        void doAction();
    }
}
