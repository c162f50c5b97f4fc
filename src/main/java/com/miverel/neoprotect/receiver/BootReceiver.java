/*
 * Starts PtiService after the device boots, but only when an access token is stored and the
 * PTI-after-boot status read from EncryptedPreferences equals 1. A normal boot completion checks
 * both conditions at once. A locked boot completion is handled only on Android N and later. It
 * does the same check when the user is already unlocked; otherwise it starts a timer that reminds
 * the user with a tone and a toast while the device stays locked.
 */
package com.miverel.neoprotect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.EncryptedPreferences;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.util.TonePlayer;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only these two actions are acted on; any other action does nothing.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, Intent.ACTION_BOOT_COMPLETED + " is received");
            if (!TextUtils.isEmpty(Preferences.getAccessToken(context)) && EncryptedPreferences.getPtiStatusAfterBoot(context) == 1) {
                Log.d(TAG, "Start PTI");
                context.startService(new Intent(context, PtiService.class));
            }
        } else if (intent.getAction().equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            Log.d(TAG, Intent.ACTION_LOCKED_BOOT_COMPLETED + " is received");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // UserManager.isUserUnlocked needs API N, which the enclosing version check
                // guarantees.
                if (((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked()) {
                    if (!TextUtils.isEmpty(Preferences.getAccessToken(context)) && EncryptedPreferences.getPtiStatusAfterBoot(context) == 1) {
                        Log.d(TAG, "Start PTI");
                        context.startService(new Intent(context, PtiService.class));
                    }
                } else {
                    Log.d(TAG, "Phone is locked");
                    // While the device is locked, only the status flag is checked, not the access
                    // token.
                    if (EncryptedPreferences.getPtiStatusAfterBoot(context) == 1) {
                        Log.d(TAG, "PTI not started as phone is locked");
                        // Remind the user every 30 seconds until the phone is unlocked
                        new CountDownTimer(Long.MAX_VALUE, 30000) {
                            // A CountDownTimer with a duration of Long.MAX_VALUE ticks every 30000
                            // ms until it is cancelled, and each tick checks the lock state again.
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked() == false) {
                                    TonePlayer.play(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE);
                                    Toast.makeText(context, context.getResources().getString(R.string.unlock_phone_to_start_safety), Toast.LENGTH_LONG).show();
                                } else {
                                    // Once the user is unlocked, the tick cancels the timer, so no
                                    // further tones or toasts follow.
                                    cancel();
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        }.start();
                    }
                }
            }
        }
    }
}
