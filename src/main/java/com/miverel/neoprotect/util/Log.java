/*
 * Static logging facade with android.util.Log method names. Each call is forwarded to HyperLog
 * only while NeoProtectParameters reports getHyperLog() as true; otherwise the message is dropped.
 * The flag is read on every call, so a change takes effect from the next log line.
 */
package com.miverel.neoprotect.util;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.neoprotect.model.NeoProtectParameters;

public class Log {
    public static final int VERBOSE = 2;
    private static final boolean DEBUG = false;

    public static void i(String tag, String message) {
        if (NeoProtectParameters.getInstance().getHyperLog()) {
            HyperLog.i(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (NeoProtectParameters.getInstance().getHyperLog()) {
            HyperLog.e(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (NeoProtectParameters.getInstance().getHyperLog()) {
            HyperLog.d(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (NeoProtectParameters.getInstance().getHyperLog()) {
            HyperLog.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (NeoProtectParameters.getInstance().getHyperLog()) {
            HyperLog.w(tag, message);
        }
    }
}
