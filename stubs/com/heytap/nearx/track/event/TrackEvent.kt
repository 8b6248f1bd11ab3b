// Stand-in for the tracking library's event: a group, an id and string values, committed to a TrackContext.
package com.heytap.nearx.track.event

import com.heytap.nearx.track.TrackContext

class TrackEvent(val eventGroup: String, val eventId: String) {
    val values = LinkedHashMap<String, String>()

    fun add(key: String, value: String): TrackEvent = apply { values[key] = value }

    fun commit(context: TrackContext) {
        context.events.add(TrackEvent(eventGroup, eventId).also { it.values.putAll(values) })
    }
}
