package com.heytap.httpdns.dnsList

import com.heytap.common.bean.DnsType
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.CacheHolder
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.HttpDnsConfig

/**
 * The HTTP DNS address cache: memory first, then the database.
 */
class DnsListManager(
    dnsConfig: HttpDnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao
) {
    val cacheHolder = CacheHolder<AddressInfo>()

    /** Host and carrier joined with no separator, the same key HttpDnsDao.queryIpInfoMapByType builds. */
    fun getHostKey(host: String, carrier: String): String = "$host$carrier"

    /**
     * Memory first, then the TYPE_HTTP database row, which is cached on a hit. Null when neither
     * has one; a miss is not cached, so the next call queries the database again.
     */
    fun getAddressInfo(host: String): AddressInfo? {
        // The carrier is read on every call, so a carrier change picks another entry.
        val carrier = deviceResource.deviceInfo.carrier
        val key = getHostKey(host, carrier)
        return cacheHolder.memoryCache.get(key).firstOrNull()
            ?: databaseHelper.queryAddressInfo(host, DnsType.TYPE_HTTP, carrier)?.also {
                cacheHolder.memoryCache.put(key, listOf(it))
            }
    }
}
