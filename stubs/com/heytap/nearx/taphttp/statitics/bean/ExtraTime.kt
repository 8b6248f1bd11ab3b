// Stand-in for the network stack's repeat dns/connect/tls times of one connection attempt.
package com.heytap.nearx.taphttp.statitics.bean

class ExtraTime {
    private var dnsMs = 0L
    private var connectMs = 0L
    private var tlsMs = 0L

    fun setDns(ms: Long) {
        dnsMs = ms
    }

    fun setConnect(ms: Long) {
        connectMs = ms
    }

    fun setTls(ms: Long) {
        tlsMs = ms
    }

    fun reset() {
        dnsMs = 0
        connectMs = 0
        tlsMs = 0
    }

    /** Lists the times that were set, e.g. `dns=12,connect=30`. */
    override fun toString(): String =
        listOf("dns" to dnsMs, "connect" to connectMs, "tls" to tlsMs).filter { it.second != 0L }
            .joinToString(",") { "${it.first}=${it.second}" }
}
