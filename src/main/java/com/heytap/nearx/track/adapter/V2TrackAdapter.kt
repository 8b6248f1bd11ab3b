/*
 * Sends each event through the newer track library, copying every collected parameter into a new
 * event.
 */
package com.heytap.nearx.track.adapter

import com.heytap.common.Logger
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.TrackEvent

internal class V2TrackAdapter(private val logger: Logger) : TrackAdapter() {
    override fun track(appId: Int, categoryId: String, eventId: String) {
        logger.debug("TrackAdapter", "V2TrackAdapter.track $params")
        TrackEvent("", eventId).run {
            params.forEach { (k, v) ->
                add(k, v)
            }
            // The app id selects which track context receives the commit.
            commit(TrackContext.get(appId))
        }
    }
}
