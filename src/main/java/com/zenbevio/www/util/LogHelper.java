/*
 * Passes each tag and message to Android's log, at debug or error level.
 */
package com.zenbevio.www.util;

import android.util.Log;

/**
 * The game's log lines.
 */
public class LogHelper {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
