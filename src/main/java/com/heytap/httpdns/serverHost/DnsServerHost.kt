package com.heytap.httpdns.serverHost

import com.heytap.httpdns.env.DnsEnvironment

/**
 * The DNS server base URLs to try, in order.
 */
class DnsServerHost(private val urls: List<String>) {
    /**
     * An empty list makes every request return null without trying any server.
     */
    fun urls(): List<String> = urls

    companion object {
        /** Only the preset server from [ServerConstants.SERVER_URL_PROPERTY]. */
        fun forEnv(env: DnsEnvironment): DnsServerHost = DnsServerHost(listOfNotNull(ServerConstants.presetUrl()))
    }
}
