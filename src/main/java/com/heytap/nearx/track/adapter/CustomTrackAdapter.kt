/*
 * Forwards each tracked event, with the parameters collected through addParam, to a
 * caller-supplied statistics callback after logging the parameter map.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback

internal class CustomTrackAdapter(
    private val context: Context,
    private val callback: StatisticCallback,
    private val logger: Logger
) : TrackAdapter() {
    override fun track(appId: Int, categoryId: String, eventId: String) {
        logger.debug("TrackAdapter", "CustomTrackAdapter.track $params")
        callback.recordCustomEvent(context, appId, categoryId, eventId, params)
    }
}
