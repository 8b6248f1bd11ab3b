// Stand-in for the tracking library's per-app context: keeps the events committed to it.
package com.heytap.nearx.track

import com.heytap.nearx.track.event.TrackEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TrackContext private constructor(val appId: Int) {
    /** The committed events, in order (each a snapshot taken at commit). */
    val events = CopyOnWriteArrayList<TrackEvent>()

    companion object {
        private val contexts = ConcurrentHashMap<Int, TrackContext>()

        /** One context per app id. */
        fun get(appId: Int): TrackContext = contexts.getOrPut(appId) { TrackContext(appId) }

        /** Drops every context and its events. */
        fun reset() = contexts.clear()
    }
}
