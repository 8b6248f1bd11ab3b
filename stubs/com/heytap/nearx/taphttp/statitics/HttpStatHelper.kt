// Stand-in for the network stack's statistics helper: turns HTTP DNS outcomes into events for the app's sink.
package com.heytap.nearx.taphttp.statitics

import android.content.Context

class HttpStatHelper(private val context: Context, private val config: HttpStatConfig) {

    fun reportHttpDns(success: Boolean, url: String, host: String, region: String, adg: String, aug: String, msg: String?) {
        val map = mapOf(
            "success" to success.toString(), "url" to url, "host" to host,
            "region" to region, "adg" to adg, "aug" to aug, "msg" to msg.orEmpty()
        )
        config.statisticCaller?.recordCustomEvent(context, APP_ID, CATEGORY_NET, EVENT_HTTP_DNS, map)
    }

    companion object {
        const val APP_ID = 0
        const val CATEGORY_NET = "net"
        const val EVENT_HTTP_DNS = "http_dns"
    }
}
