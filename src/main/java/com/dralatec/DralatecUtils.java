/*
 * Thin static wrappers that send the SDK's debug and error messages to the Android log.
 */
package com.dralatec;

import android.util.Log;

/**
 * Logging of the DRALATEC SDK.
 */
public class DralatecUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
