/*
 * Checks that TrackAdapter.create picks its reporting route in a fixed order: a given
 * StatisticCallback first, then the track library when NearxTrackHelper.hasInit is set, then
 * NearMeStatistics when its switch is on, and otherwise a NoOpTrackAdapter. Each tracked event
 * uses app 7, category "cat" and event "evt", with params "a"="1" and "b"=null. The assertions
 * show that only "a" arrives on every route, so the null-valued param is dropped. The test flips
 * global flags, and reset restores them after each test.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.nearx.track.TrackContext
import com.heytap.statistics.NearMeStatistics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackAdapterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val logger = Logger(LogLevel.LEVEL_DEBUG)
    /**
     * Each callback invocation is stored as [appId, categoryId, eventId, params], so the whole
     * call history can be compared with one listOf.
     */
    private val calls = mutableListOf<List<Any>>()
    private val callback = object : StatisticCallback {
        override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            // toMap takes a copy, so the stored params cannot change if the caller later reuses
            // the map it passed in.
            calls += listOf(appId, categoryId, eventId, map.toMap())
        }
    }

    /**
     * The flags and stores are process-wide, so they must be cleared here, or the next test would
     * start with a route already enabled.
     */
    @After
    fun reset() {
        NearxTrackHelper.hasInit = false
        NearMeStatistics.reset()
        TrackContext.reset()
    }

    private fun track(cb: StatisticCallback?) =
        TrackAdapter.create(ctx, cb, logger).addParam("a", "1").addParam("b", null).track(7, "cat", "evt")

    @Test
    fun createPicksCallbackThenTrackLibraryThenStatisticsElseNothing() {
        NearxTrackHelper.hasInit = true
        NearMeStatistics.switchOn = true
        track(callback)
        assertEquals(listOf(listOf(7, "cat", "evt", mapOf("a" to "1"))), calls)

        // With no callback but hasInit still true, the event goes to the track library under app
        // 7, and only the event id and values are checked there.
        track(null)
        val event = TrackContext.get(7).events.single()
        assertEquals(listOf("", "evt", mapOf("a" to "1")), listOf(event.eventGroup, event.eventId, event.values))

        // Turning off the track library makes the same call fall through to NearMeStatistics,
        // which keeps the category.
        NearxTrackHelper.hasInit = false
        track(null)
        val (appId, custom) = NearMeStatistics.events.single()
        assertEquals(listOf(7, "cat", "evt", mapOf("a" to "1")), listOf(appId, custom.categoryId, custom.eventId, custom.params))

        NearMeStatistics.switchOn = false
        // With every route off, create returns the no-op adapter. The last track call adds
        // nothing, so each sink still holds exactly one event.
        assertTrue(TrackAdapter.create(ctx, null, logger) is NoOpTrackAdapter)
        track(null)
        assertEquals(listOf(1, 1, 1), listOf(calls.size, TrackContext.get(7).events.size, NearMeStatistics.events.size))
    }
}
