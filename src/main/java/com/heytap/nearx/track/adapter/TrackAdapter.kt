/*
 * Base for the event-tracking adapters. Callers collect string parameters with addParam and then
 * call track. The factory picks one backend from what is available when it is called.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.statistics.NearMeStatistics

internal abstract class TrackAdapter {
    /**
     * Parameters are kept across track calls, and nothing here ever clears them.
     */
    val params = mutableMapOf<String, String>()

    abstract fun track(appId: Int, categoryId: String, eventId: String)

    /**
     * A null value is skipped, so any earlier value for that key stays; the call returns this
     * adapter for chaining.
     */
    fun addParam(key: String, value: String?) = apply {
        value?.let { params[key] = it }
    }

    companion object {

        /**
         * The order sets priority: a supplied callback wins, then the initialized track library,
         * then the switched-on statistics, and otherwise no-op.
         */
        fun create(context: Context, callback: StatisticCallback?, logger: Logger): TrackAdapter {
            return when {
                callback != null -> CustomTrackAdapter(context, callback, logger)
                isTrackInitialized() -> V2TrackAdapter(logger)
                isStatisticsSwitchedOn(context) -> V1TrackAdapter(context, logger)
                else -> NoOpTrackAdapter()
            }
        }

        // any failure while checking counts as not initialized
        private fun isTrackInitialized(): Boolean = try {
            NearxTrackHelper.hasInit
        } catch (e: Throwable) {
            false
        }

        // any failure while checking counts as switched off
        private fun isStatisticsSwitchedOn(context: Context): Boolean = try {
            NearMeStatistics.isSwitchOn(context)
        } catch (e: Throwable) {
            false
        }
    }
}
