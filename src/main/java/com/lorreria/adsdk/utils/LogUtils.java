/*
 * Wraps android.util.Log behind a process-wide switch that starts off. The flag is volatile, so a
 * value set on one thread is seen by logging threads.
 */
package com.lorreria.adsdk.utils;

import android.util.Log;

/**
 * SDK 日志，由 XzyAdConfig.isLogEnabled 开关
 */
public final class LogUtils {

    private static volatile boolean logEnabled = false;

    private LogUtils() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void i(String tag, String msg) {
        if (logEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
