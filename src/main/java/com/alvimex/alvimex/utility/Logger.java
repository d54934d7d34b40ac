/*
 * Writes debug and error lines to android.util.Log under the given tag.
 */
package com.alvimex.alvimex.utility;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
