package com.heytap.httpdns.whilteList

import com.heytap.common.util.timeMillis
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.DnsServerRequest
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.httpdns.serverHost.ServerHostContext
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.Locale

/**
 * The hosts that get HTTP DNS: the server's list plus the app's inner list, kept in memory and in
 * the database. The server's list is fetched again once it is older than [EXPIRE_MS].
 */
class WhiteListManager(
    private val env: DnsEnvironment,
    private val dnsConfig: HttpDnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: HttpDnsDao,
    private val serverContext: ServerHostContext,
    httpStatHelper: HttpStatHelper?
) {
    /**
     * The set is always replaced whole and never mutated, so a reader sees either the old set or
     * the new one.
     */
    @Volatile
    private var hosts: Set<String> = emptySet()
    /**
     * Replaced by refresh; fetch stores and merges whichever inner list is current.
     */
    private var innerList: List<String> = dnsConfig.getWhiteDomainList()

    /** Loads the stored list, adds [inner], and fetches the server's list when expired or nothing was stored. */
    fun refresh(inner: List<String>) {
        innerList = inner
        // Stored rows already include inner hosts written by earlier refreshes or fetches.
        val stored = databaseHelper.getWhiteDomainList().map { it.host }
        hosts = normalize(stored + inner)
        // A successful fetch stores the inner list with the server's.
        if ((isExpired() || stored.isEmpty()) && fetch()) return
        // Reached when no fetch was needed or the fetch failed; the inner hosts are added beside
        // the stored rows.
        databaseHelper.addWhiteList(inner.map { DomainWhiteEntity(it) })
    }

    /**
     * Locale.ROOT keeps matching independent of the device locale, e.g. the Turkish dotless i.
     */
    fun isWhiteListed(host: String): Boolean = host.lowercase(Locale.ROOT) in hosts

    fun clear(host: String) {
        // The remaining set, inner hosts included, replaces the stored list.
        hosts = hosts - host.lowercase(Locale.ROOT)
        databaseHelper.updateWhiteDomainList(hosts.map { DomainWhiteEntity(it) })
    }

    fun reset() {
        hosts = emptySet()
        databaseHelper.updateWhiteDomainList(emptyList())
        // Removing the fetch time makes isExpired true, so the next refresh fetches again.
        deviceResource.preferences.edit().remove(KEY_FETCH_TIME).apply()
    }

    /**
     * A missing time reads as 0, so a list that was never fetched is always expired.
     */
    fun isExpired(): Boolean = timeMillis() - deviceResource.preferences.getLong(KEY_FETCH_TIME, 0) > EXPIRE_MS

    /** Fetches the server's list now; true when it came back. */
    fun isReady(): Boolean = fetch()

    private fun fetch(): Boolean {
        val request = DnsServerRequest<List<String>?>(ServerConstants.Api.whiteListPath(), true)
        request.setResultChecker { it != null }
        // A non-2xx answer or an I/O error gives null, which the checker rejects so the next
        // server is tried. A 2xx body gives one host per non-blank line.
        request.setParser { response ->
            if (response != null && response.isSuccess) response.body.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() } else null
        }
        request.addParam("region", env.region)
        request.addParam("appId", dnsConfig.appId)
        val fetched = serverContext.sendRequest(request) ?: return false.also {
            deviceResource.logger.warn(TAG, "white list fetch failed")
        }
        // The server's list replaces the stored rows first and the inner hosts are added after, so
        // both are kept.
        databaseHelper.updateWhiteDomainList(fetched.map { DomainWhiteEntity(it) })
        databaseHelper.addWhiteList(innerList.map { DomainWhiteEntity(it) })
        hosts = normalize(fetched + innerList)
        // The fetch time is saved only after a successful fetch.
        deviceResource.preferences.edit().putLong(KEY_FETCH_TIME, timeMillis()).apply()
        deviceResource.logger.debug(TAG, "white list fetched: $fetched")
        return true
    }

    private fun normalize(list: List<String>) = list.map { it.lowercase(Locale.ROOT) }.toSet()

    companion object {
        private const val TAG = "WhiteListManager"
        private const val KEY_FETCH_TIME = "white_list_fetch_time"
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        const val EXPIRE_MS = 24 * 60 * 60 * 1000L
    }
}
