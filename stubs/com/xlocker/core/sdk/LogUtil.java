/*
 * Stand-in for the lock-screen host's SDK logger, which can't be had here: each call goes to
 * android.util.Log under the same tag.
 */
package com.xlocker.core.sdk;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
