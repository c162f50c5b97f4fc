/*
 * Notification for the safety feature, with the fixed id 1001 and a channel named by the safety
 * string; both builders produce ongoing notifications that open MainActivity.
 */
package com.miverel.neoprotect.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.MainActivity;

import java.util.List;

public class PtiNotification extends LocalNotification {

    public PtiNotification(Context context) {
        super(context, context.getResources().getString(R.string.safety), 1001);
    }

    public Notification buildNotification(String title) {
        // The empty content string leaves the text line unset.
        return super.buildNotification(title, "", R.drawable.ic_pti, true, new Intent(context, MainActivity.class));
    }

    public Notification buildNotification(List<String> messages, int smallIcon) {
        // The title is the problem_requires_attention string, and each message becomes an inbox
        // line.
        return super.buildNotification(context.getResources().getString(R.string.problem_requires_attention), messages, smallIcon, true, new Intent(context, MainActivity.class));
    }

}
