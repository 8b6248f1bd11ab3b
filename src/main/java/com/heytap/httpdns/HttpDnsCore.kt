/*
 * Builds the DNS resolution stack for one HeyCenter and hooks it into the center's lookup,
 * request-header and response-header chains. The constructor first creates the shared
 * DeviceResource and a ServerHostManager. It then creates a white-list manager in every case, and
 * the union cache, domain-unit and DNS-list managers only when HTTP DNS is enabled. The allnet
 * resolver is initialised when its own config is enabled. Outgoing requests get unit-set, GSLB and
 * Route-Data headers, and TAP-GSLB response headers go to a lazily built command handler.
 * Connection outcomes update the stored IP records and can queue a host refresh.
 */
package com.heytap.httpdns

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.heytap.common.bean.DnsType
import com.heytap.common.interfaces.DnsClient
import com.heytap.common.interfaces.HttpComponent
import com.heytap.common.interfaces.IpAddressVerifier
import com.heytap.common.interfaces.RequestHeaderHandler
import com.heytap.common.interfaces.ResponseHeaderInterceptor
import com.heytap.common.util.StringUtil
import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.allnet.AllnetHttpDnsLogic
import com.heytap.httpdns.command.GslbCommandHandler
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.dnsunion.DnsUnionInterceptor
import com.heytap.httpdns.dnsunion.DnsUnionLogic
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.ServerHostBuilder
import com.heytap.httpdns.serverHost.ServerHostContext
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.trace.Tracer
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

class HttpDnsCore(
    private val heyCenter: HeyCenter,
    private val envVar: DnsEnvironment,
    private val httpDnsConfig: HttpDnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: HttpDnsDao,
    private val spConfig: SharedPreferences,
    private val traceContext: Tracer?,
    private val ioExecutor: ExecutorService?
) : DnsClient {

    /**
     * Created in every configuration; it decides whether a host is handled by HTTP DNS at all.
     */
    private val whiteList: WhiteListManager
    /**
     * Null whenever httpDnsConfig.enabled is false, so each use goes through a safe call or a null
     * check and the disabled path does nothing.
     */
    private val dnsCache: DnsUnionLogic?
    private val deviceResource: DeviceResource
    /**
     * domainUnit and dnsList are assigned only in the enabled branch of init and stay null
     * otherwise.
     */
    private var domainUnit: DomainUnitManager? = null
    private var dnsList: DnsListManager? = null
    private var serverHost : ServerHostManager? = null

    init {
        // The non-null assertion makes construction throw if no HttpComponent is registered on the
        // HeyCenter.
        val httpComponent = heyCenter.getComponent(HttpComponent::class.java)!!
        val httpStatHelper = heyCenter.getComponent(HttpStatHelper::class.java)
        // A null ioExecutor falls back to the shared HeyCenter IO pool; the allnet setup below
        // uses the same fallback.
        deviceResource =
            DeviceResource(heyCenter.context, heyCenter.logger, spConfig, httpComponent, ioExecutor ?: HeyCenter.getIOExcPool())
        serverHost = ServerHostManager(envVar, httpDnsConfig, deviceResource, dnsDao, httpStatHelper)
        // Built on first use, after serverHost has been assigned above; nothing shown here sets
        // serverHost back to null, so the !! holds.
        val dnsServiceClient: ServerHostContext by lazy {
            ServerHostContext(
                envVar, deviceResource.logger, traceContext, ServerHostBuilder.build(envVar, serverHost!!)
            )
        }
        this.whiteList = WhiteListManager(envVar, httpDnsConfig, deviceResource, dnsDao, dnsServiceClient, httpStatHelper)
        // Queued on the background executor, so construction returns before the first white-list
        // refresh runs.
        deviceResource.executor.execute { getWhiteList().refresh(httpDnsConfig.getWhiteDomainList()) }
        // 插入白名单拦截器
        heyCenter.addLookupInterceptors(
            WhiteListInterceptor(
                whiteList,
                heyCenter.logger,
                ::isForceLocalDns
            )
        )

        if (httpDnsConfig.enabled) {
            this.dnsCache =
                DnsUnionLogic(envVar, httpDnsConfig, deviceResource, dnsDao, dnsServiceClient, httpStatHelper)
            heyCenter.addLookupInterceptors(
                DnsUnionInterceptor(
                    dnsCache,
                    heyCenter.logger,
                    allnetDnsConfig.enable
                )
            )
            this.domainUnit =
                DomainUnitManager(httpDnsConfig, deviceResource, dnsDao, httpStatHelper)
            this.dnsList =
                DnsListManager(httpDnsConfig, deviceResource, dnsDao)
        } else this.dnsCache = null

        // Initialises the process-wide allnet logic once for each core built with allnet enabled.
        if (allnetDnsConfig.enable) {
            AllnetHttpDnsLogic.initInstance(
                deviceResource.context,
                allnetDnsConfig.region,
                allnetDnsConfig.appId,
                allnetDnsConfig.appSecret,
                ioExecutor ?: HeyCenter.getIOExcPool()
            )
        }

        // Both hooks call back into this instance; buildHeaders touches the lazy gslbHandler, so
        // the handler is first created on the first request.
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandler {
            override fun getHeaders(url: String): Map<String, String> {
                return buildHeaders(url)
            }
        })
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun onResponseHeader(url: String, headerGet: (String) -> String?) {
                handleGslbHeader(url, headerGet)
            }
        })
    }

    override fun clearHost(host: String) {
        whiteList.clear(host)
    }

    override fun checkHostType(host: String): Int {
        if (!httpDnsConfig.enabled) return 0
        val okhttpParseIp = HeyCenter.getService(IpAddressVerifier::class.java)
        return when {
            this.isWhiteListed(host) -> 1
            okhttpParseIp?.verifyAsIpAddress(host) != true && allnetDnsConfig.enable -> AllnetHttpDnsLogic.getInstanceCount()
            else -> 0
        }
    }

    /**
     * Returns an empty map for a URL without a host. TAP-SET is added only for hosts not forced to
     * local DNS. It starts empty and is replaced by the cached unit set when that is neither null
     * nor DomainUnitManager.EMPTY. GSLB entries are put afterwards, so they override any key they
     * share, and Route-Data is added for every host.
     */
    fun buildHeaders(url: String): Map<String, String> {
        val host = Uri.parse(url).host
        if (host.isNullOrEmpty()) {
            return emptyMap()
        }
        val headers = mutableMapOf<String, String>()
        if (!isForceLocalDns(host)) {
            headers["TAP-SET"] = ""
            val dnSet = getDnUnitSet(host)
            if (dnSet != null && dnSet != DomainUnitManager.EMPTY) {
                headers["TAP-SET"] = dnSet
            }
        }
        headers.putAll(gslbHandler.buildHeaders(host))
        headers["Route-Data"] = buildRouteData()
        return headers
    }

    fun isWhiteListed(host: String): Boolean {
        return whiteList.isWhiteListed(host)
    }

    /**
     * Null when the union cache is disabled.
     */
    fun getDnUnitSet(host: String): String? {
        return dnsCache?.getDnUnitSet(host)
    }

    override fun markConnectResult(
        host: String,
        port: Int?,
        connIp: String,
        success: Boolean,
        errorMsg: String
    ) {
        // Only white-listed hosts are tracked; other hosts are ignored. Without a cached record, a
        // new AddressInfo for the current carrier is used instead.
        if (isWhiteListed(host)) {
            val savedAddressInfo = dnsCache?.getAddressInfo(host)
                ?: AddressInfo(
                    host, DnsType.TYPE_HTTP.value,
                    StringUtil.orEmpty(deviceResource.deviceInfo.carrier)
                )
            val carrier = deviceResource.deviceInfo.carrier
            val dnUnit = StringUtil.orEmpty(dnsCache?.getDnUnitSet(host))
            val ipList: MutableList<IpInfo> = ArrayList<IpInfo>()
            for (ipInfo in savedAddressInfo.ipList) {
                // An entry matches when its carrier equals the device's current carrier, connIp is
                // among its resolved addresses, and the port matches. A null port matches any
                // port.
                if (carrier == ipInfo.carrier &&
                    ipInfo.inetAddressList?.map { it.hostAddress }?.contains(connIp) == true &&
                    (port == null || port == ipInfo.port)
                ) {
                    // On success latelyIp is always set, but the entry is persisted only when
                    // markSuccess returns true. On failure the entry is always marked with the
                    // current time and persisted.
                    if (success) {
                        savedAddressInfo.latelyIp = ipInfo
                        if (ipInfo.markSuccess()) {
                            ipList.add(ipInfo)
                            deviceResource.logger.d(
                                TAG,
                                "mark ip success:$ipInfo"
                            )
                        }
                    } else {
                        ipInfo.markFailed(1, TimeUtil.currentTime(), errorMsg)
                        deviceResource.logger.w(TAG, "mark IP failed:$ipInfo")
                        ipList.add(ipInfo)
                    }
                }
            }
            // Called even when no entry matched, with an empty list.
            dnsDao.updateIpInfo(ipList)
            deviceResource.executor.execute(Runnable {
                // A refresh is queued only after a failure that leaves the host with no available
                // address. When unit sets are enabled it also needs a non-empty unit set. Example:
                // unitSetEnabled true and dnUnit "" means no refresh.
                if (!savedAddressInfo.isAddressAvailable() && !success) {
                    getDeviceResource().logger.w(
                        TAG,
                        "refresh dns dnSet $dnUnit for has not available ip info"
                    )
                    if (!httpDnsConfig.unitSetEnabled || dnUnit.isNotEmpty()) {
                        getDnsCache()?.refreshHost(savedAddressInfo, false, false, false)
                    }
                }
            })
        }
    }

    /**
     * Returns false when the union cache is disabled.
     */
    fun refreshHost(host: String, sync: Boolean) : Boolean {
        return dnsCache?.refreshHost(host, false, sync, false) ?: false
    }

    override fun reportRequestResult(
        url: String,
        ip: String,
        dnsType: Int,
        success: Boolean,
        isFromCache: Boolean,
        error: String
    ) {
        // Only results whose dnsType is the allnet type value are forwarded to the allnet logic;
        // all others are dropped.
        if (dnsType == DnsType.TYPE_HTTP_ALLNET.value) {
            // The result object is built for every allnet-typed report but dispatched only while
            // allnet is enabled.
            val result = HttpDnsResult()
            result.isFromCache = isFromCache
            result.success = success
            result.error = error
            if (allnetDnsConfig.enable) {
                AllnetHttpDnsLogic.dispatchResult(
                    allnetDnsConfig.extDnsCallback,
                    url, ip, result
                )
            }
        }
    }

    fun getWhiteList(): WhiteListManager {
        return whiteList
    }

    fun getDnsCache(): DnsUnionLogic? {
        return dnsCache
    }

    fun getDeviceResource(): DeviceResource {
        return deviceResource
    }

    fun getServerHost(): ServerHostManager? {
        return serverHost
    }

    fun resetWhiteList() {
        whiteList.reset()
    }

    fun handleGslbHeader(
        url: String,
        headerGet: (String) -> String?
    ) {
        // Responses without a TAP-GSLB header are ignored.
        val header = headerGet("TAP-GSLB")
        if (header != null) {
            val uri = Uri.parse(url)
            gslbHandler.handleCommandHeader(uri, header)
        }
    }

    fun updateDnSet(
        host: String,
        dnUnitSet: String,
        ttl: Long,
        type: String,
        removeDnSetIps: Boolean
    ): Boolean {
        // Refreshes synchronously only when the cache accepted the update. It returns false when
        // the update was rejected or the cache is disabled.
        if (dnsCache?.updateDnUnitSet(
                host,
                dnUnitSet,
                ttl,
                type,
                removeDnSetIps
            ) == true
        ) {
            return dnsCache.refreshHost(host, false, true, false)
        }
        return false
    }

    fun refreshHostAsync(
        host: String,
        sync: Boolean
    ): Boolean {
        var result = false
        if (dnsCache != null) {
            // With sync true the refresh runs on the caller's thread and its result is returned.
            // Otherwise it is queued and false is returned at once; the queued call passes sync,
            // which is false there, as its last argument.
            if (sync) {
                result = dnsCache.refreshHost(host, false, true, true)
            } else {
                deviceResource.executor.execute { dnsCache.refreshHost(host, false, true, sync) }
            }
        }
        return result
    }

    /**
     * Lazy because GslbCommandHandler takes this instance and must not see it before construction
     * completes.
     */
    val gslbHandler: GslbCommandHandler by lazy {
        GslbCommandHandler(this)
    }

    private fun isForceLocalDns(host: String): Boolean {
        // The key is the prefix plus the host, and the default is false. Example: host a.com reads
        // "gslb_force_local_dns_a.com".
        return deviceResource.preferences.getBoolean("$GSLB_FORCE_LOCAL_DNS$host", false)
    }

    // Base64 of the "\u0001"-separated device and config fields
    private fun buildRouteData(): String {
        val value =
            StringBuilder().append("1").append("\u0001").append(deviceResource.deviceInfo.version).append("\u0001")
                .append(httpDnsConfig.appId).append("\u0001").append(deviceResource.deviceInfo.region)
                .append("\u0001")
                .append(deviceResource.deviceInfo.model).append("\u0001").append(httpDnsConfig.region)
                .append("\u0001").append(httpDnsConfig.appSecret).toString()
        // NO_WRAP keeps the encoded value on one line so it fits in a single header value.
        return Base64.encode(value.toByteArray(), Base64.NO_WRAP).toString(charset("UTF-8"))
    }

    /**
     * Adapts a lambda to Runnable and discards its return value.
     */
    class InvokeRunnable(val block: () -> Any?) : Runnable {
        override fun run() {
            block()
        }
    }

    fun checkReady(forceCheck: Boolean, sync: Boolean): Boolean {
        // Without forceCheck and with an unexpired white list, the answer is false without
        // checking readiness.
        val block: () -> Boolean = {
            if (forceCheck || getWhiteList().isExpired()) {
                getWhiteList().isReady()
            } else {
                false
            }
        }
        // In async mode the check still runs on the executor, but its answer is discarded and the
        // caller always gets false.
        return if(sync) {
            block()
        } else {
            deviceResource.executor.execute(InvokeRunnable(block))
            false
        }
    }

    companion object {
        private const val TAG = "HttpDnsCore"
        private const val GSLB_FORCE_LOCAL_DNS = "gslb_force_local_dns_"
    }

}
