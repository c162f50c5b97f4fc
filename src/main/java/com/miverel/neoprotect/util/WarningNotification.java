/*
 * Builds warning notifications, passing LocalNotification the caution string and a random id, and
 * fixing the title, icon and remaining arguments for every message.
 */
package com.miverel.neoprotect.util;

import android.app.Notification;
import android.content.Context;

import com.miverel.neoprotect.R;

import java.util.Random;

public class WarningNotification extends LocalNotification {

    public WarningNotification(Context context) {
        // The id is picked once for each instance from 0 to 999, so two instances can end up with
        // the same number.
        super(context, context.getResources().getString(R.string.caution), new Random().nextInt(1000));
    }

    public Notification buildNotification(String message) {
        return super.buildNotification(
                context.getResources().getString(R.string.warning),
                message,
                R.drawable.ic_warning,
                false,
                null);
    }

}
