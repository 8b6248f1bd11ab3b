/*
 * Static pass-throughs that hand a tag and message, plus a throwable for errors, straight to
 * android.util.Log.
 */
package com.ixtavio.cmn.an.log;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
