package com.heytap.nearx.cloudconfig.cache.filecache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/** Throttles checks per config: a second check within [intervalMs] is inside the interval. */
class TimeIntervalChecker(private val intervalMs: Long = 60_000L) {
    private val lastChecks = ConcurrentHashMap<String, Long>()

    /** Records the time when the check is outside the interval. */
    fun isInInterval(configId: String): Boolean {
        val now = System.currentTimeMillis()
        val last = lastChecks[configId]
        // Example with 60000 ms: checks at 0 and 59999 give false then true; one at 60000 gives
        // false again.
        if (last != null && now - last < intervalMs) return true
        // Only a check outside the interval resets it, so throttled calls never extend the window.
        lastChecks[configId] = now
        return false
    }

    companion object {
        /** Replace it to change the window. */
        val intance = AtomicReference(TimeIntervalChecker())
    }
}
