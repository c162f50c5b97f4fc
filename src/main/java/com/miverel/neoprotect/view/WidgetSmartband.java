/*
 * Card widget for the smartband connection, with a Bluetooth icon and a status text that switches
 * between connected and not connected.
 */
package com.miverel.neoprotect.view;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;

public class WidgetSmartband extends Widget {
    private final Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public WidgetSmartband(Context context) {
        this.context = context;

        setTitle(context.getResources().getString(R.string.smartband));
        setText(context.getResources().getString(R.string.not_connected));
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_baseline_bluetooth_24));
        setTextRightImage("");
        // No click action is set here; the 1000 ms suspension only applies if a caller adds one.
        setSuspendAfterClick(1000);
    }

    /**
     * Changes only the status text; the title and image keep the constructor's values.
     */
    public void setConnected() {
        setText(context.getResources().getString(R.string.connected));
    }

    public void setNotConnected() {
        setText(context.getResources().getString(R.string.not_connected));
    }
}
