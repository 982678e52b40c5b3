/*
 * Logs to Logcat under one tag; String.valueOf turns a null message into "null", so Log is never
 * passed null.
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {
    private static final String TAG = "TapAd";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
