// Stand-in for the network stack's logger: drops messages below its level, writes the rest to android.util.Log.
package com.heytap.common

import android.util.Log

open class Logger(private val level: LogLevel) {

    fun v(tag: String, msg: String) = print(LogLevel.LEVEL_VERBOSE, tag, msg, null)
    fun d(tag: String, msg: String) = print(LogLevel.LEVEL_DEBUG, tag, msg, null)
    fun i(tag: String, msg: String) = print(LogLevel.LEVEL_INFO, tag, msg, null)
    fun w(tag: String, msg: String) = print(LogLevel.LEVEL_WARNING, tag, msg, null)
    fun e(tag: String, msg: String) = print(LogLevel.LEVEL_ERROR, tag, msg, null)

    fun debug(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_DEBUG, tag, msg, t)
    fun info(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_INFO, tag, msg, t)
    fun warn(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_WARNING, tag, msg, t)
    fun error(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_ERROR, tag, msg, t)

    fun log(tag: String, msg: String) = print(LogLevel.LEVEL_DEBUG, tag, msg, null)
    fun logW(tag: String, msg: String) = print(LogLevel.LEVEL_WARNING, tag, msg, null)

    private fun print(at: LogLevel, tag: String, msg: String, t: Throwable?) {
        if (at < level) return
        when (at) {
            LogLevel.LEVEL_VERBOSE -> Log.v(tag, msg, t)
            LogLevel.LEVEL_DEBUG -> Log.d(tag, msg, t)
            LogLevel.LEVEL_INFO -> Log.i(tag, msg, t)
            LogLevel.LEVEL_WARNING -> Log.w(tag, msg, t)
            LogLevel.LEVEL_ERROR -> Log.e(tag, msg, t)
        }
    }
}
