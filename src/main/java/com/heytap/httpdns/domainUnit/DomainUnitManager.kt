package com.heytap.httpdns.domainUnit

import com.heytap.common.util.clearEmpty
import com.heytap.common.util.timeMillis
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.env.CacheHolder
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * The unit set cache: memory first, then the database rows of the configured aug.
 */
class DomainUnitManager(
    private val dnsConfig: HttpDnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    httpStatHelper: HttpStatHelper?
) {
    val cacheHolder = CacheHolder<DomainUnitEntity>()

    /**
     * The key is the host followed by aug with no separator, e.g. "a.com" with aug "g1" gives
     * "a.comg1".
     */
    fun getHostKey(host: String): String = "$host${dnsConfig.aug}"

    /** The host's unit set, or null when none is stored or it has expired. */
    fun getDnUnitSet(host: String): String? {
        val key = getHostKey(host)
        // The database fallback uses only the row whose aug, after clearEmpty, equals the
        // configured aug, and then caches it.
        val entity = cacheHolder.memoryCache.get(key).firstOrNull()
            ?: databaseHelper.getDnUnitSet(host).firstOrNull { it.aug.clearEmpty() == dnsConfig.aug }?.also {
                cacheHolder.memoryCache.put(key, listOf(it))
            }
        // A ttl of 0 never expires. An expired entry is removed from memory but not from the
        // database, so the next call reloads it and removes it again.
        if (entity != null && entity.ttl != 0L && entity.ttl < timeMillis()) {
            cacheHolder.memoryCache.remove(key)
            return null
        }
        return entity?.dnUnitSet
    }

    /**
     * Stores [dnUnitSet] for the host until [ttl]. With [force], the host's stored IPs of DNS type
     * [type] are dropped from the database too, so they are fetched again for the new unit set.
     */
    fun updateDnUnitSet(host: String, dnUnitSet: String, ttl: Long, type: String, force: Boolean): Boolean {
        val entity = DomainUnitEntity(dnUnitSet, ttl, host, dnsConfig.aug, deviceResource.deviceInfo.adg)
        // This replaces any older memory entry for the same host and aug.
        cacheHolder.memoryCache.put(getHostKey(host), listOf(entity))
        databaseHelper.updateDnUnitSet(entity)
        if (force) {
            // type must be a decimal number, or toInt throws NumberFormatException. Writing an
            // AddressInfo with no IPs drops the stored ones.
            databaseHelper.updateAddressInfo(AddressInfo(host, type.toInt(), deviceResource.deviceInfo.carrier))
        }
        return true
    }

    companion object {
        /** No unit set: the server picks one. */
        const val EMPTY = ""

        /**
         * The empty string stands for "no unit set".
         */
        fun defaultDnUnitSet(): String = EMPTY
    }
}
