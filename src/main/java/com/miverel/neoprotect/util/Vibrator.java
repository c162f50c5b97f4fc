/*
 * Vibrates the device for a given number of milliseconds, or stops a running vibration. On Android
 * O and later it uses a one-shot VibrationEffect at the default amplitude, and on older versions
 * the plain duration call.
 */
package com.miverel.neoprotect.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;

public class Vibrator {

    public static void vibrate(Context context, long duration) {
        android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A missing vibrator service means no vibration happens at all.
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }

    public static void cancel(Context context) {
        android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

}
