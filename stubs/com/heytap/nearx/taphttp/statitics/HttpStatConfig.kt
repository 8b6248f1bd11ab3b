// Stand-in for the network stack's statistics settings.
package com.heytap.nearx.taphttp.statitics

class HttpStatConfig {
    var statisticCaller: StatisticCallback? = null
}
