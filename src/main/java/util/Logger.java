/*
 * Writes debug lines to the Android log under one fixed tag, and error lines under the caller's
 * tag.
 */
package util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Chat";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void error(String tag, String text) {
        Log.e(tag, text);
    }
}
