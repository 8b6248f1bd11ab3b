// Stand-in for the older statistics library: its on/off switch and the events it was handed.
package com.heytap.statistics

import android.content.Context
import android.util.Log
import com.heytap.statistics.event.CustomEvent
import java.util.concurrent.CopyOnWriteArrayList

object NearMeStatistics {
    /** The library's switch, off by default. */
    @Volatile
    var switchOn: Boolean = false

    /** Every event handed over, with its app id, in order. */
    val events = CopyOnWriteArrayList<Pair<Int, CustomEvent>>()

    fun isSwitchOn(context: Context): Boolean = switchOn

    fun onBaseEvent(context: Context, appId: Int, event: CustomEvent) {
        events.add(appId to event)
        Log.d("NearMeStatistics", "$appId ${event.categoryId} ${event.eventId} ${event.params}")
    }

    fun reset() {
        switchOn = false
        events.clear()
    }
}
