/*
 * Keeps the running Application in a static field so other code can reach a context without one
 * being passed in, and chooses the runtime permission list that matches the device's API level.
 * getApplication and getContext depend on onCreate having already stored the instance.
 * hasPermissions adds location, overlay and battery-optimization checks on top of that
 * version-specific list.
 */
package com.miverel.neoprotect.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.miverel.neoprotect.util.PermissionUtils;

public class App extends Application {

	// required permissions for using the application, per Android version

	private final static String[] PERMISSIONS = new String[] {

	};

	private final static String[] PERMISSIONS_O = new String[] {
			Manifest.permission.ANSWER_PHONE_CALLS
	};

	private final static String[] PERMISSIONS_Q = new String[] {
			Manifest.permission.ANSWER_PHONE_CALLS,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION
	};

	private final static String[] PERMISSIONS_R = new String[] {
			Manifest.permission.ANSWER_PHONE_CALLS
	};

	private final static String[] PERMISSIONS_S = new String[] {
			Manifest.permission.ANSWER_PHONE_CALLS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.BLUETOOTH_SCAN
	};

	private final static String[] PERMISSIONS_TIRAMISU = new String[] {
			Manifest.permission.ANSWER_PHONE_CALLS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.POST_NOTIFICATIONS
	};

	public static final String ALIAS = "PROTECTAND";
	public static final String REGISTRATION_URL = "wso.registration.example";

	private static Application app;

	public static Application getApplication() {
		return app;
	}

	public static Context getContext() {
		// Throws NullPointerException if called before onCreate has assigned app.
		return getApplication().getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		app = this;
	}

	public static String[] getPermissions() {

		// Checks run from the newest API level down, so the first match wins; for example, API 30
		// satisfies R before Q and gets PERMISSIONS_R, which has no background location entry.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return PERMISSIONS_TIRAMISU;
		else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return PERMISSIONS_S;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return PERMISSIONS_R;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return PERMISSIONS_Q;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return PERMISSIONS_O;
		else return PERMISSIONS;
	}

	public static boolean hasPermissions(Activity activity) {

		// Short-circuits at the first missing grant. Fine and background location are checked here
		// on every version, whatever getPermissions returns.
		return PermissionUtils.hasPermissions(activity, App.getPermissions())
				&& PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				&& PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				&& PermissionUtils.isPermissionOverlayGranted(activity)
				&& ((PowerManager) activity.getSystemService(POWER_SERVICE))
						.isIgnoringBatteryOptimizations(activity.getPackageName());
	}
}
