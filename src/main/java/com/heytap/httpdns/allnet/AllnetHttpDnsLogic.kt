/*
 * Resolves host names through a process-wide singleton and reports connection outcomes back to
 * callers. A lookup passes its gates, goes to a per-host AllnetDnsResolver and then gets an
 * InetAddress attached to each returned IpInfo; outcome reports go to a per-call listener and to
 * the shared callback on the executor. The companion holds the shared state: instance, callback,
 * region and globalEnabled. initInstance must run first, because until then the static lookup
 * returns null and dispatchResult does nothing.
 */
package com.heytap.httpdns.allnet

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.cipher.DeviceCipher
import com.heytap.common.util.HostTool
import com.heytap.common.util.orZero
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.HttpDnsResult
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.EnvironmentType
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo

class AllnetHttpDnsLogic(
    private val envVariant: DnsEnvironment,
    private val httpDnsDao: HttpDnsDao,
    val deviceResource: DeviceResource,
    private val allnetDnsConfig: AllnetDnsConfig
) {

    /**
     * These lazy values read from deviceResource on first use, and the logger is already forced
     * inside init.
     */
    private val appContext by lazy {
        deviceResource.context.applicationContext
    }

    private val logger by lazy {
        deviceResource.logger
    }

    private val threadExecutor by lazy {
        deviceResource.executor
    }

    /**
     * Keyed by host name, an entry stays only while its resolver reports itself busy after a
     * lookup.
     */
    private val subLogics = ConcurrentHashMap<String, AllnetDnsResolver>()
    private val enabled: Boolean

    init {
        // An empty appId or appSecret makes construction throw, so initInstance fails and leaves
        // instance unset.
        if (allnetDnsConfig.appId.isEmpty()) {
            throw IllegalArgumentException("appId cannot be null")
        }
        if (allnetDnsConfig.appSecret.isEmpty()) {
            throw IllegalArgumentException("appSecret cannot be null")
        }
        logger.d(
            TAG, "init. appId:${allnetDnsConfig.appId}"
        )
        // The instance works only when its config enables it; otherwise lookup and dispatchResult
        // return at once and getStatus reports 0.
        enabled = allnetDnsConfig.enable
    }

    /**
     * Returns null when the instance is disabled, the host is empty, the global flag is off or the
     * host is already an IP literal; otherwise it returns the resolver's list with addresses
     * attached in place.
     */
    private fun lookup(
        host: String,
        url: String,
        allowExpiredIps: Boolean
    ): List<IpInfo>? {
        if (!enabled) {
            return null
        }
        if (host.isEmpty()) {
            logger.v(TAG, "ignore empty host. url:$url")
            return null
        }
        if (!globalEnabled) {
            logger.d(TAG, "allnet global disabled. ignore host:$host")
            return null
        }

        if (HostTool.isIp(host)) {
            logger.v(TAG, "ignore ip. host($host)")
            return null
        }

        val extDnsList = lookupSubLogic(host, url, allowExpiredIps)
        extDnsList?.run {
            for (ipInfo in this) {
                resolveInetAddress(ipInfo)
            }

            if (size > 0) {
                logger.i(TAG, "lookup ext dns $this")
            }
        }

        return extDnsList
    }

    /**
     * Fills inetAddress and inetAddressList on the same IpInfo object the caller gets back; an IP
     * that is neither IPv4 nor IPv6 leaves it untouched.
     */
    private fun resolveInetAddress(ipInfo: IpInfo) {
        try {
            val ips = if (HostTool.isIpv6(ipInfo.ip)) {
                // For IPv6 the address is built from raw bytes and carries the host name, so the
                // result keeps the original name.
                listOf(InetAddress.getByAddress(ipInfo.host, HostTool.toIpv6Array(ipInfo.ip)).apply {
                    ipInfo.inetAddress = this
                })
            } else if (HostTool.isIpv4(ipInfo.ip)) {
                // getByName on a literal IPv4 string parses it rather than querying DNS.
                listOf(InetAddress.getByName(ipInfo.ip).apply {
                    ipInfo.inetAddress = this
                })
            } else {
                return
            }
            ipInfo.inetAddressList = CopyOnWriteArrayList(ips)
        } catch (exception: UnknownHostException) {
            logger.e(TAG, "create inetAddress fail ${ipInfo.ip}")
        }
    }

    /**
     * globalEnabled is checked again here because it is a mutable static that may change between
     * calls.
     */
    private fun lookupSubLogic(
        host: String,
        url: String,
        allowExpiredIps: Boolean
    ): List<IpInfo>? {
        if (!globalEnabled) {
            return null
        }
        val subLogic: AllnetDnsResolver

        var cacheStatus = "create sub("
        if (subLogics.containsKey(host)) {
            subLogic = subLogics[host]!!
            cacheStatus = "get exist sub("
        } else {
            subLogic = AllnetDnsResolver(host, envVariant, deviceResource, httpDnsDao)
            // 缓存
            subLogics[host] = subLogic
        }
        logger.d(TAG, "$cacheStatus$host)")

        val dnsList = subLogic.getDnsList(url, allowExpiredIps, allnetDnsConfig.appId, allnetDnsConfig.appSecret)

        // An idle resolver has its cache cleared and is dropped, so the next lookup for that host
        // builds a new one; a busy resolver stays cached for reuse.
        if (!subLogic.isBusy()) {
            subLogic.clearCache()
            subLogics.remove(host)
            logger.d(TAG, "sub ($host) cache release")
        } else {
            logger.d(TAG, "sub($host) still in the cache")
        }
        return dnsList
    }

    private fun dispatchResult(
        listener: AllnetDnsCallback?,
        url: String,
        ip: String,
        result: HttpDnsResult
    ) {
        if (!enabled) {
            return
        }

        // Reports without a URL are dropped before any callback is scheduled.
        if (url.isEmpty()) {
            return
        }

        notifyCallback(listener, url, ip, result)
    }

    private fun notifyCallback(
        listener: AllnetDnsCallback?,
        url: String,
        ip: String,
        result: HttpDnsResult
    ) {
        // Both callbacks run on the shared executor, the per-call listener first and then the
        // global callback; a null dnsCode is passed as 0.
        threadExecutor.execute {
            listener?.apply {
                this.onResult(
                    appContext,
                    url,
                    ip,
                    result.dnsOK(),
                    result.transferOK(),
                    result.dnsCode().orZero()
                )
            }
            callback?.apply {
                this.onResult(
                    appContext,
                    url,
                    ip,
                    result.dnsOK(),
                    result.transferOK(),
                    result.dnsCode().orZero()
                )
            }
        }
    }

    /**
     * Gives 1 only when both this instance and the global flag are enabled, and 0 otherwise.
     */
    private fun getStatus(): Int {
        if (!enabled) {
            return 0
        }

        if (!globalEnabled) {
            return 0
        }
        return 1
    }

    companion object {
        private const val TAG = "AllnetHttpDnsLogic"

        /**
         * 单例
         */
        var instance: AllnetHttpDnsLogic? = null

        var callback: AllnetDnsCallback? = null

        /**
         * Set only when the singleton is first created; later initInstance calls leave it
         * unchanged.
         */
        var region: String = ""

        var globalEnabled: Boolean = true


        /**
         * Gives 0 when no instance exists, otherwise the instance's status of 0 or 1.
         */
        fun getInstanceCount() = instance?.getStatus().orZero()
        /**
         * A null context returns null. Once an instance exists, its arguments are ignored and the
         * existing instance is returned.
         */
        fun initInstance(
            context: Context?,
            region: String,
            appId: String,
            appSecret: String,
            executorService: ExecutorService
        ): AllnetHttpDnsLogic? {
            context ?: run {
                return null
            }

            // Double-checked locking on the class object keeps two threads from each building an
            // instance.
            return instance ?: synchronized(AllnetHttpDnsLogic::class.java) {
                instance ?: run {
                    this.region = region
                    val envVariant = DnsEnvironment(EnvironmentType.RELEASE, region.uppercase(Locale.getDefault()))
                    // An appId of exactly "test" turns on verbose logging; any other value logs
                    // warnings and above.
                    val logger = if (appId == "test")
                        Logger(LogLevel.LEVEL_VERBOSE) else Logger(LogLevel.LEVEL_WARNING)
                    val httpDnsDao = HttpDnsDao.getOrCreate(context)
                    val cipher = DeviceCipher(context, logger, "")
                    val settingSp = context.getSharedPreferences("allnetHttpDnsInstance", Context.MODE_PRIVATE)
                    val deviceResource = DeviceResource(
                        context, logger, settingSp, cipher, executorService
                    )

                    // The config is always created enabled; only globalEnabled can turn lookups
                    // off afterwards.
                    val allnetDnsConfig = AllnetDnsConfig(
                        true, region, appId, appSecret
                    )

                    AllnetHttpDnsLogic(envVariant, httpDnsDao, deviceResource, allnetDnsConfig).apply {
                        instance = this
                    }
                }
            }
        }


        /**
         * Delegates to the singleton and returns null when initInstance has not yet succeeded.
         */
        fun lookup(
            host: String,
            url: String,
            allowExpiredIps: Boolean
        ): List<IpInfo>? {
            return instance?.lookup(host, url, allowExpiredIps)
        }

        fun dispatchResult(
            listener: AllnetDnsCallback?,
            url: String,
            ip: String,
            result: HttpDnsResult
        ) {
            instance?.dispatchResult(listener, url, ip, result)
        }
    }
}
