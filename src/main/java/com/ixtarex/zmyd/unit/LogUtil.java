/*
 * Passes errors on to Logger.logError unchanged.
 */
package com.ixtarex.zmyd.unit;

/**
 * Another name of Logger, kept for its callers.
 */
public class LogUtil {

    public static void logError(String msg) {
        Logger.logError(msg);
    }
}
