/*
 * Lists the base URLs stored for a preset server, keeping only rows of the device's current
 * carrier that have a url; ServerHostBuilder puts these before the preset URL.
 */
package com.heytap.httpdns.serverHost

import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * The DNS servers stored for a preset server and the device's carrier.
 */
class ServerHostManager(
    env: DnsEnvironment,
    dnsConfig: HttpDnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    httpStatHelper: HttpStatHelper?
) {
    /**
     * A null query result counts as no rows.
     */
    fun getServerUrls(presetHost: String): List<String> =
        databaseHelper.queryServerListByHost(presetHost).orEmpty()
            .filter { it.carrier == deviceResource.deviceInfo.carrier && it.url.isNotEmpty() }
            .map { it.url }
}
