/*
 * Resolves the IP list for one fixed host through an all-network HTTP DNS endpoint, keeping
 * results in a memory map keyed by host plus carrier and backed by the database. getDnsList counts
 * the call, then under the instance monitor runs lookupList. lookupList loads stored entries once
 * and serves a cached copy, or builds a signed request with buildRequest and sends it.
 * parseResponse turns the JSON body into IpInfo entries. Server calls are spaced at least 60
 * seconds apart, and isBusy reports calls still counted.
 */
package com.heytap.httpdns.allnet

import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.iinterface.IDevice
import com.heytap.common.iinterface.IUrlParse
import com.heytap.common.utils.SignUtil
import com.heytap.common.util.StringUtil
import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.serverHost.ServerHostContext
import com.heytap.httpdns.serverHost.DnsServerHost
import com.heytap.httpdns.serverHost.DnsServerRequest
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.nearx.taphttp.core.HeyCenter
import okhttp3.httpdns.IpInfo
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService

class AllnetDnsResolver(
    private val host: String,
    private val env: DnsEnvironment,
    private val deviceResource: DeviceResource,
    private val database: HttpDnsDao
) {
    // host and list
    private val ramCache = mutableMapOf<String, List<IpInfo>>()
    /**
     * Set once the database has been read into ramCache; it is set before the query, so a failed
     * read is not retried, and clearCache leaves it set.
     */
    private var cacheLoaded = false
    /**
     * Time of the last server request in milliseconds; starting at 0 lets the first request pass
     * the 60-second gap check.
     */
    private var lastRequestTime: Long = 0

    private val logger: Logger by lazy { deviceResource.logger }
    private val ioExecutor: ExecutorService by lazy { deviceResource.executor }
    private val deviceInfo: IDevice by lazy { deviceResource.deviceInfo }
    private val urlParser: IUrlParse? by lazy {
        HeyCenter.getService(IUrlParse::class.java)
    }
    /**
     * Created on first use with the server host chosen for env.
     */
    private val requestClient: ServerHostContext by lazy {
        ServerHostContext(env, logger, null, DnsServerHost.forEnv(env))
    }

    // 正在进行的查询数，isBusy() 据此判断
    private var pendingRequests = 0
    /**
     * Guards only pendingRequests, separate from the instance monitor held during lookups, so
     * isBusy does not wait for a running lookup.
     */
    private val lock = Any()

    /**
     * ret and version are required, so a missing one throws and is caught, leaving ret at -1 and
     * msg set to the exception message.
     */
    private fun parseResponse(host: String, data: String?): ExtDnsResult {
        return ExtDnsResult().apply {
            // An empty or null body keeps the default ret of -1, so isSuccess is false.
            if (data.isNullOrEmpty()) {
                msg = "empty body"
                return@apply
            }

            try {
                val ob = JSONObject(data)

                ret = ob.getInt(KEY_RET)
                version = ob.getInt(KEY_VERSION)
                if (ob.has(KEY_ERRMSG)) {
                    msg = ob.getString(KEY_ERRMSG)
                }
                if (ob.has(KEY_RESULT)) {
                    val resultOb = ob.getJSONObject(KEY_RESULT)
                    val ttl = resultOb.getInt(KEY_TTL)
                    // A non-positive ttl is rejected before any IP is added, so the result ends
                    // with ret -1 and an empty list.
                    if (ttl <= 0) {
                        throw IllegalArgumentException("Error: ttl <= 0")
                    }

                    val ipStr = if (resultOb.has(KEY_IP)) resultOb.getString(KEY_IP) else null

                    if (!ipStr.isNullOrEmpty()) {
                        val ips = ipStr.split(",").dropLastWhile { it.isEmpty() }
                        // With an empty host no IpInfo is created, so the list stays empty even
                        // when ret is 200.
                        if (host.isNotEmpty()) {
                            ips.forEach {
                                val ipInfo = IpInfo(
                                        host = host,
                                        dnsType = DnsType.TYPE_HTTP_ALLNET.value,
                                        ttl = ttl.toLong(), carrier = deviceInfo.carrier, ip = it)
                                // 检查IP地址是否有效
                                if (it.isNotEmpty()) {
                                    // 只保留未过期的IP
                                    if (!ipInfo.isExpire) {
                                        list.add(ipInfo)
                                    }
                                }
                            }
                        }
                    }

                    // These flags are stored in the result, but buildRequest's parser reads only
                    // the list.
                    if (resultOb.has(KEY_WHITE)) {
                        white = resultOb.getBoolean(KEY_WHITE)
                    }
                    if (resultOb.has(KEY_BLACK)) {
                        black = resultOb.getBoolean(KEY_BLACK)
                    }
                    if (resultOb.has(KEY_EC_FILTER)) {
                        ecFilter = resultOb.getBoolean(KEY_EC_FILTER)
                    }
                }
            } catch (t: Throwable) {
                // Any error, even one after ret was read as 200, forces failure, so entries
                // already added are ignored by callers checking isSuccess.
                ret = -1
                msg = t.message

                logger.e(TAG,"parse ext dns data $this")
            }
        }
    }


    /**
     * Counts the call before waiting on the instance monitor, so isBusy is true both while a
     * lookup runs and while callers wait; the finally block undoes the count even when lookupList
     * throws. Returns null on a cache miss with onlyCache, within the request gap, or when the
     * server call yields null.
     */
    fun getDnsList(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String,
    ): List<IpInfo>? {
        synchronized(lock) {
            pendingRequests++
        }

        try {
            synchronized(this) {
                logger.d(TAG,"getDnsListImpl. start lookup url:$url, onlyCache:$onlyCache")
                val list = lookupList(url, onlyCache, appId, appSecret)
                logger.d(TAG,"getDnsListImpl. lookup over. url:$url, onlyCache:$onlyCache")
                return list
            }
        } finally {
            synchronized(lock) {
                pendingRequests--
            }
        }
    }

    /**
     * url supplies only the scheme and port for the uri parameter; the queried name is always
     * fullHost.
     */
    private fun buildRequest(
        url: String,
        fullHost: String,
        appId: String,
        appSecret: String
    ): DnsServerRequest<List<IpInfo>> {
        // 默认端口不拼接到uri中
        val parsedUrl = urlParser?.parse(url)?.let {
            val port = if ((it.scheme == "http" && it.port == 80) ||
                (it.scheme == "https" && it.port == 443)
            ) "" else ":" + it.port
            return@let it.scheme + "://" + fullHost + port
        }
        // When no parser service exists or parse gives null, the uri is StringUtil.nonNull applied
        // to null.
        val uri = StringUtil.nonNull(parsedUrl)

        val request = DnsServerRequest<List<IpInfo>>(ServerConstants.Api.allnetPath(), false)
        // Only a non-empty list counts as a usable result for the request client.
        request.setResultChecker { !it.isNullOrEmpty() }
        val req = request.setParser {
            // Failed HTTP responses and bodies whose ret is not 200 both become an empty list.
            if (it != null && it.isSuccess) {
                val r = parseResponse(fullHost, it.body)
                if (r.isSuccess()) {
                    return@setParser r.list
                }
            }
            return@setParser emptyList<IpInfo>()
        }


        val ts = TimeUtil.currentTimeMillis().toString()
        // The signature covers appId, appSecret, dn and ts in this fixed order; appSecret itself
        // is not sent as a parameter.
        val sign = SignUtil.sign("appId=$appId&appSecret=$appSecret&dn=$fullHost&ts=$ts")

        req.addParam("dn", fullHost)
        req.addParam("ts", ts)
        req.addParam("appId", appId)
        req.addParam("sign", sign)
        req.addParam("uri", uri)
        req.addParam("f", "json")

        return req
    }

    private fun lookupList(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        // The carrier is appended to host to form the cache key, so each carrier keeps its own
        // list.
        val carrier = deviceInfo.carrier
        if (!cacheLoaded) {
            cacheLoaded = true
            // Loads every stored entry of the allnet type into memory once per instance.
            val cache = database.queryIpInfoMapByType(DnsType.TYPE_HTTP_ALLNET)
            ramCache.putAll(cache)

            logger.d(TAG,"getDnsListImpl. read from db to cache. host:$host,$cache,carrier:$carrier")
        }

        val list = ramCache["$host$carrier"]
        // A copy is returned so callers cannot change the cached list.
        val copy = list?.let { ArrayList(it) }
        if (!copy.isNullOrEmpty()) {
            logger.d(TAG,"getDnsListImpl. got ram cache for host:$host, carrier:$carrier")
            return copy
        }

        if (onlyCache) {
            logger.d(TAG,"getDnsListImpl. return for only cache. host:$host, carrier:carrier")
            return null
        }

        // If the last server request was under 60000 ms ago, for example 30000 ms, null is
        // returned without a call.
        if (TimeUtil.currentTimeMillis() - lastRequestTime < 60 * 1000) {
            logger.d(TAG,"getDnsListImpl. return for req gap less than 60_000 ms. host:$host, carrier:$carrier")
            return null
        }

        logger.d(TAG,"getDnsListImpl. request from server. host:$host, carrier:$carrier")
        val resp = requestClient.sendRequest(buildRequest(url, host, appId, appSecret))
        // The time is recorded after every request, including empty or null results, so a failing
        // server is also retried at most once per minute.
        lastRequestTime = TimeUtil.currentTimeMillis()

        resp?.let {
            if (it.isNotEmpty()) {
                logger.d(TAG,"getDnsListImpl. store to ram. host:$host, carrier:$carrier")
                // The response is copied into a new mutable list that replaces any previous cache
                // entry for this key.
                val l = run {
                    val r = mutableListOf<IpInfo>()
                    ramCache["$host$carrier"] = r
                    r
                }
                l.clear()
                l.addAll(it)
                logger.d(TAG,"getDnsListImpl. store to db. host:$host, carrier:carrier")
                // The database write runs on the executor, so the lookup does not wait for it.
                ioExecutor.execute {
                    database.insertOrReplaceIpInfo(it)
                }
            }
        }

        // Callers get a read-only view of the server response, not the cached list.
        return resp?.let { Collections.unmodifiableList(it) }
    }

    fun isBusy(): Boolean {
        synchronized(lock) {
            return pendingRequests > 0
        }
    }

    /**
     * Empties only the memory map; cacheLoaded stays true, so the database is not read again and
     * the next lookup goes to the server, subject to the 60-second gap.
     */
    fun clearCache() {
        ramCache.clear()
    }

    /**
     * ret starts at -1, so a body that is not fully parsed reads as a failure, and only 200 counts
     * as success.
     */
    private data class ExtDnsResult(
        var ret: Int = -1,
        var msg: String? = null,
        var version: Int = 0,
        val list: MutableList<IpInfo> = ArrayList(),
        var white: Boolean = false,
        var black: Boolean = false,
        var ecFilter: Boolean = false
    ) {
        fun isSuccess() = ret == 200
    }

    companion object {
        private const val TAG = "AllnetDnsSub"

        private const val KEY_RET = "ret"
        private const val KEY_ERRMSG = "errmsg"
        private const val KEY_VERSION = "version"
        private const val KEY_RESULT = "result"
        private const val KEY_IP = "ip"
        private const val KEY_TTL = "ttl"
        private const val KEY_WHITE = "white"
        private const val KEY_BLACK = "black"
        private const val KEY_EC_FILTER = "ecFilter"
    }
}
