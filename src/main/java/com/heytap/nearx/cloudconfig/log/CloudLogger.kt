/*
 * Writes error messages, with an optional throwable, to Android's log.
 */
package com.heytap.nearx.cloudconfig.log

import android.util.Log

object CloudLogger {
    fun error(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
