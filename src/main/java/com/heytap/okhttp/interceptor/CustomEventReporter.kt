/*
 * Passes custom statistics events from the cloud-config layer straight to the statistic caller
 * held in HttpStatConfig; when no caller is set, the event is dropped without any error.
 */
package com.heytap.okhttp.interceptor

import android.content.Context
import com.heytap.nearx.cloudconfig.adapter.CustomEventAdapter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

internal class CustomEventReporter(
    private val config: HttpStatConfig
) : CustomEventAdapter {

    override fun recordEvent(
        context: Context,
        code: Int,
        categoryId: String,
        eventId: String,
        map: MutableMap<String, String>
    ) {
        config.statisticCaller?.recordCustomEvent(
            context,
            code,
            categoryId,
            eventId,
            map
        )
    }

}
