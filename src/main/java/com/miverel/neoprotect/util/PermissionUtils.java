/*
 * Static helpers for runtime permissions, the overlay permission and accessibility service checks.
 * useRunTimePermissions returns true, so every branch that depends on it takes the runtime path.
 */
package com.miverel.neoprotect.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class PermissionUtils {

    public static boolean hasPermission(Activity activity, String permission) {
        if (useRunTimePermissions()) {
            // ACCESS_BACKGROUND_LOCATION exists only from Android Q, so on older versions it is
            // reported as granted without a check.
            if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true;
            } else {
                return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return true;
    }

    /**
     * Every permission must be granted; the loop stops at the first missing one, and an empty list
     * yields true.
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        if (useRunTimePermissions()) {
            for (String permission : permissions) {
                if (!hasPermission(activity, permission)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (useRunTimePermissions()) {
            // The result arrives later in the activity's onRequestPermissionsResult with the given
            // requestCode.
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRational(Activity activity, String permission) {
        boolean shouldShowRational = false;

        if (useRunTimePermissions()) {
            shouldShowRational = activity.shouldShowRequestPermissionRationale(permission);
        }

        return shouldShowRational;
    }

    public static boolean isPermissionOverlayGranted(Activity activity) {
        // Below Android Q the overlay permission is reported as granted without calling
        // canDrawOverlays.
        if (useRunTimePermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.canDrawOverlays(activity);
        }
        return true;
    }

    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        ComponentName expectedComponentName = new ComponentName(context, service);

        // The setting lists enabled services as flattened component names joined by colons, for
        // example "com.a/.One:com.b/com.b.Two".
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            // unflattenFromString expands a class name that starts with a dot to the full name, so
            // comparing ComponentName objects matches both forms; entries that cannot be parsed
            // give null and are skipped.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }

    public static boolean useRunTimePermissions() {
        return true;
    }

}
