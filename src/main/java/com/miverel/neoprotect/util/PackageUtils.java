package com.miverel.neoprotect.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * Since API 26 getRunningServices only lists the caller's own services, which is all this is
     * asked about.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * From API 30 the package must be listed in the manifest queries to be visible here.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
