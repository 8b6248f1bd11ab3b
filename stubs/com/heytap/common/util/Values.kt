// Stand-in for the network stack's small value helpers: null defaults and the clock.
package com.heytap.common.util

fun Int?.orZero(): Int = this ?: 0

fun Int?.default(): Int = this ?: 0

fun String?.default(): String = this ?: ""

fun String?.toNotNull(): String = this ?: ""

/** Null or blank becomes "", any other text is kept as it is. */
fun String?.clearEmpty(): String = if (this.isNullOrBlank()) "" else this

fun timeMillis(): Long = System.currentTimeMillis()

fun currentTimeMillis(): Long = System.currentTimeMillis()

object StringUtil {
    fun orEmpty(s: String?): String = s ?: ""
    fun nonNull(s: String?): String = s ?: ""
}

object TimeUtil {
    fun currentTime(): Long = System.currentTimeMillis()
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}

fun String?.toNonNullString(): String = this ?: ""

fun String?.defaultValue(): String = this ?: ""

fun Int?.defaultIntValue(): Int = this ?: 0
