package com.heytap.httpdns.serverHost

import com.heytap.httpdns.env.DnsEnvironment

object ServerHostBuilder {
    /** The stored servers, then the preset one; none when no preset server is set. */
    fun build(env: DnsEnvironment, serverHostManager: ServerHostManager): DnsServerHost {
        val preset = ServerConstants.presetUrl() ?: return DnsServerHost(emptyList())
        // distinct drops a stored copy of the preset, so the stored servers keep their order and
        // the preset comes last.
        return DnsServerHost((serverHostManager.getServerUrls(preset) + preset).distinct())
    }
}
