/*
 * A small stand-in for the HyperLog library (com.hypertrack.hyperlog), written from the app's calls:
 * messages go to logcat through android.util.Log, dropped below the level set.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

public class HyperLog {
    private static int logLevel = Log.VERBOSE;

    /**
     * Nothing to set up: messages go straight to logcat.
     */
    public static void initialize(Context context) {
    }

    /**
     * Takes an android.util.Log level (VERBOSE to ASSERT).
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        if (logLevel <= Log.VERBOSE) Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        if (logLevel <= Log.DEBUG) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (logLevel <= Log.INFO) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (logLevel <= Log.WARN) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (logLevel <= Log.ERROR) Log.e(tag, message);
    }
}
