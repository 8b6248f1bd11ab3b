// Stand-in for the client fork's per-host connect retry limit (a component).
package com.heytap.nearx.tap

interface ConnectRetryProvider {
    fun getConnectRetryCount(host: String): Int?
}
