/*
 * Writes debug messages to Logcat under the tag JediPlatform.
 */
package com.almevia.platform;

import android.util.Log;

public class PlatformLogger {
    public static void doLogger(String msg) {
        Log.d("JediPlatform", msg);
    }
}
