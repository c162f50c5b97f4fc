package com.miverel.neoprotect.view;

import android.graphics.drawable.Drawable;

/**
 * A detection shown in the PTI state card: its name, its picture and whether it is enabled.
 */
public class Thumbnail {

    private final String text;
    private final Drawable picture;
    private boolean enabled = true;

    public Thumbnail(String text, Drawable picture) {
        this.text = text;
        this.picture = picture;
    }

    public String getText() {
        return text;
    }

    public Drawable getPicture() {
        return picture;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
