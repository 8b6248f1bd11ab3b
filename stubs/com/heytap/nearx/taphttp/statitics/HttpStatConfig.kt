// Stand-in for the network stack's statistics settings.
package com.heytap.nearx.taphttp.statitics

class HttpStatConfig {
    var statisticCaller: StatisticCallback? = null
    /** The percentage (0..100) of calls that are recorded and reported. */
    var sampleRatio: Int = 100
}
