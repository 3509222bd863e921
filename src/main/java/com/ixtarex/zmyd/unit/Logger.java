/*
 * Writes errors and info under one tag, adding the level letter "E" or "I" in the file.
 */
package com.ixtarex.zmyd.unit;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under one tag and, once FileLogger is open, also to the
 * log file.
 */
public class Logger {
    private static final String TAG = "zmyd";

    public static void logError(String msg) {
        Log.e(TAG, msg);
        // FileLogger drops the line silently until open has been called.
        FileLogger.getInstance().write("E", msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
        FileLogger.getInstance().write("I", msg);
    }
}
