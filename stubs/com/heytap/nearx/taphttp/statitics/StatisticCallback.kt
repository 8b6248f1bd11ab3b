// Stand-in for the network stack's statistics sink, implemented by the app.
package com.heytap.nearx.taphttp.statitics

import android.content.Context

interface StatisticCallback {
    fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
