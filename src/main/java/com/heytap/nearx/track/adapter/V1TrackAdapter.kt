/*
 * Sends each event through the older statistics library as a base event built from the category,
 * event id and collected parameters, after logging them.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import com.heytap.common.Logger
import com.heytap.statistics.NearMeStatistics
import com.heytap.statistics.event.CustomEvent

internal class V1TrackAdapter(
    private val context: Context,
    private val logger: Logger
) : TrackAdapter() {
    override fun track(appId: Int, categoryId: String, eventId: String) {
        logger.debug("TrackAdapter", "V1TrackAdapter.track $params")
        NearMeStatistics.onBaseEvent(
            context, appId, CustomEvent(categoryId, eventId, params)
        )
    }
}
