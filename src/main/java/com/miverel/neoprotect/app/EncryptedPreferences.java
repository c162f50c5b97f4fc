package com.miverel.neoprotect.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * On API 24 and up this file lives in device-protected storage, so it can be read before the user
 * unlocks. It is then separate from the Preferences file of the same name. Below API 24 both
 * classes use one file.
 */
public class EncryptedPreferences {

	/**
	 * SharedPreferences file name.
	 */
	private static final String PREF_NAME = "Prefs";
	// KEYS
	private static final String KEY_PTI_STATUS_AFTER_BOOT = "PtiStatusAfterBoot";

	/**
	 * Gets an instance of SharedPreferences
	 *
	 * @param context Context of the current state of the application/object.
	 * @return SharedPreferences Represents the Android preferences storing app settings.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {

        // On Android N (API 24), Direct Boot mode (certain apps to continue to work,
        // even when the device is in an encrypted state) comes to the platform.
        // We have to use a new context, that can run both before and after user unlocks the device.

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = context.createDeviceProtectedStorageContext();
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

	/**
	 * Writes PTI status that prevails after rebooting and waiting for user's unlocking greeting.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param status  PTI status.
	 */
	public static void setPtiStatusAfterBoot(Context context, int status) {
		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_PTI_STATUS_AFTER_BOOT, status);

		// apply updates memory at once and writes the file in the background, so a read right
		// after sees the new value.
		editor.apply();
	}

	/**
	 * Reads PTI status that prevails after rebooting and waiting for user's unlocking greeting.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static int getPtiStatusAfterBoot(Context context) {
		SharedPreferences settings = getSharedPreferences(context);
		// Returns 1 until a status has been written.
		return settings.getInt(KEY_PTI_STATUS_AFTER_BOOT, 1);
	}
}
