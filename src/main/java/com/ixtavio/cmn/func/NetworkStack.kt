/*
 * Assembles one network stack from an InitParameter in a fixed order. First it registers the
 * cipher, statistics, monitor and filter components on a new HeyCenter, then builds HTTP DNS and
 * registers it as the DNS client. Next it builds the OkHttpClient on that same centre, with the
 * special-call and trace interceptors and a statistics listener for each call. If enabled, it
 * finally starts cloud config, which sends its own requests through that client. Everything is
 * built in the constructor, and the public fields hold the finished parts.
 */
package com.ixtavio.cmn.func

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.cipher.DeviceCipher
import com.heytap.common.event.EventDispatcher
import com.heytap.common.iinterface.IUrlParse
import com.heytap.common.iinterface.UrlParser
import com.heytap.common.interfaces.DnsClient
import com.heytap.common.interfaces.DnsHandler
import com.heytap.common.interfaces.HttpComponent
import com.heytap.common.interfaces.IpAddressVerifier
import com.heytap.common.interfaces.RequestHandler
import com.heytap.common.manager.HttpFilterManager
import com.heytap.common.manager.MonitorManager
import com.heytap.common.util.HostTool
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.EnvironmentType
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.Area
import com.heytap.nearx.cloudconfig.adapter.CustomEventAdapter
import com.heytap.nearx.cloudconfig.adapter.ErrorLogAdapter
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import com.heytap.nearx.net.NetworkExecutor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.tap.attributes
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.okhttp.interceptor.ConnectionEvictor
import com.heytap.okhttp.interceptor.CustomEventReporter
import com.heytap.okhttp.interceptor.ErrorLogReporter
import com.heytap.okhttp.interceptor.HttpStatEventListener
import com.heytap.okhttp.interceptor.RequestExecutor
import com.heytap.okhttp.interceptor.SpecialCallInterceptor
import com.heytap.okhttp.interceptor.TraceInterceptor
import com.heytap.trace.SettingsStore
import com.heytap.trace.TraceHandler
import com.ixtavio.cmn.func.config.InitParameter
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Builds the network stack that [param] describes: the centre and its components, HTTP DNS, the client,
 * tracing, statistics and, when enabled, cloud config ([env] picks the key its files are checked with).
 */
class NetworkStack @JvmOverloads constructor(context: Context, param: InitParameter, env: ApiEnv = ApiEnv.RELEASE) {
    private val ext = param.httpExtConfig
    /**
     * closeNetLog keeps only error-level logs; otherwise everything from debug upward is logged.
     */
    private val logger = Logger(if (ext.closeNetLog) LogLevel.LEVEL_ERROR else LogLevel.LEVEL_DEBUG)
    /**
     * One centre per stack; every component below is registered on it before the client builder
     * receives it.
     */
    val heyCenter = HeyCenter(context, logger)

    /** HttpStatConfig2's ratio and callback; the callback gets the event's fields as JSON and its category. */
    private val statConfig = HttpStatConfig().apply {
        // With no httpStatConfig, statConfig keeps HttpStatConfig's own defaults.
        ext.httpStatConfig?.let { stat ->
            sampleRatio = stat.sampleRatio
            // Left null when no callback is supplied, so no statistics are forwarded.
            statisticCaller = stat.statisticCallback?.let { callback ->
                object : StatisticCallback {
                    // The event map becomes one JSON string, and the category moves into the extra
                    // map; for example {"k" to "v"} with category "c" reports "{\"k\":\"v\"}" plus
                    // {"categoryId":"c"}.
                    override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) =
                        callback.report(context, appId, eventId, JSONObject(map).toString(), mapOf("categoryId" to categoryId))
                }
            }
        }
    }

    /** Runs the HTTP DNS work (white list, refreshes, GSLB commands) in order. */
    val dnsExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Assigned in init because it needs the registered centre, the region and the tracer.
     */
    val httpDns: HttpDnsCore
    val client: OkHttpClient
    private val evictor: ConnectionEvictor
    /**
     * Null when cloud config is disabled.
     */
    val cloudConfig: CloudConfig?

    init {
        heyCenter.regComponent(HttpComponent::class.java, DeviceCipher(context, logger, ""))
        heyCenter.regComponent(HttpStatHelper::class.java, HttpStatHelper(context, statConfig, logger))
        heyCenter.regComponent(MonitorManager::class.java, MonitorManager().apply { setEnabled(true) })
        heyCenter.regComponent(HttpFilterManager::class.java, HttpFilterManager())
        // Added through the class, not through this heyCenter instance like the components above.
        HeyCenter.addService(IpAddressVerifier::class.java, object : IpAddressVerifier {
            override fun verifyAsIpAddress(host: String) = HostTool.isIp(host)
        })
        HeyCenter.addService(IUrlParse::class.java, UrlParser)
        val dns = ext.httpDnsConfig
        // A missing region becomes empty, and the same value goes to the DNS environment,
        // HttpDnsConfig and AllnetDnsConfig.
        val region = dns.region.orEmpty()
        // Tracing is on only when enableTrace is set; the ratio 100 is the top of SettingsStore's
        // range, and a missing app version becomes empty.
        val tracer = if (ext.appTraceConfig.enableTrace) TraceHandler(SettingsStore(100, context.packageName, dns.appVersion.orEmpty())) else null
        // Always uses the RELEASE DNS environment, keeps its preferences in the private "httpdns"
        // file and does its work on dnsExecutor.
        httpDns = HttpDnsCore(
            heyCenter, DnsEnvironment(EnvironmentType.RELEASE, region),
            HttpDnsConfig(dns.enableHttpDns, dns.enableDnUnit, region, innerWhiteList = dns.innerWhiteList.orEmpty()),
            AllnetDnsConfig(false, region), HttpDnsDao.getOrCreate(context, logger),
            context.getSharedPreferences("httpdns", Context.MODE_PRIVATE), tracer, dnsExecutor
        )
        // Registered only now, because httpDns is built from the centre configured above.
        heyCenter.regComponent(DnsClient::class.java, httpDns)
        // A refresh always forces refreshHost(host, true), and no host gets a custom retry count.
        heyCenter.regComponent(DnsHandler::class.java, object : DnsHandler {
            override fun refresh(host: String) { httpDns.refreshHost(host, true) }
            override fun getDnsRetryCount(host: String): Int? = null
        })
        // Timeouts come from param in milliseconds; for example, connectTimeout 15000 gives 15 s.
        client = OkHttpClient.Builder().heyCenter(heyCenter)
            .connectTimeout(param.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(param.readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .apply {
                // A custom SSL factory is set only when both trust manager and factory are
                // present; if either is missing, the builder's default stays.
                param.x509TrustManager?.let { tm -> param.sslSocketFactory?.let { sslSocketFactory(it, tm) } }
                // A missing verifier leaves the builder's default.
                param.hostnameVerifier?.let { hostnameVerifier(it) }
            }
            .addInterceptor(SpecialCallInterceptor(heyCenter)).addInterceptor(TraceInterceptor(heyCenter))
            .eventListenerFactory {
                // Called for each call, so every call gets its own listener over the centre's
                // dispatcher and stat helper.
                HttpStatEventListener(null, heyCenter.getComponent(EventDispatcher::class.java), heyCenter.getComponent(HttpStatHelper::class.java))
            }.build()
        // Held here: ListenerDispatcher keeps its listeners only weakly.
        evictor = ConnectionEvictor(client)
        val cloud = ext.cloudConfig
        // productId goes in as a string; areaCode is mapped to Area by enum name, and CN is used
        // when it is absent.
        cloudConfig = if (!cloud.enableCloudConfig) null else
            CloudConfig(context, cloud.productId.toString(), cloud.areaCode?.let { Area.valueOf(it.name) } ?: Area.CN, env, logger).apply {
                // Cloud-config custom events go out through the same statConfig callback as HTTP
                // statistics.
                regComponent(CustomEventAdapter::class.java, CustomEventReporter(statConfig))
                regComponent(ErrorLogAdapter::class.java, ErrorLogReporter(heyCenter))
                // Cloud-config requests run on this stack's client, so they pass through its
                // interceptors, DNS and statistics.
                regComponent(NetworkExecutor::class.java, RequestExecutor(object : RequestHandler {
                    override fun doRequest(request: NetRequest): NetResponse {
                        // Only the URL and headers are copied, so the builder's default method is
                        // used and no body is sent.
                        val call = client.newCall(Request.Builder().url(request.url()).apply { request.headers().forEach { (k, v) -> header(k, v) } }.build())
                        // use closes the response; the result carries the status code and the
                        // target IP from the request's attributes, which may be null.
                        return call.execute().use { NetResponse(it.code, mapOf("targetIp" to call.request().attributes?.targetIp)) }
                    }
                }))
                // Started only after all three adapters are registered.
                start()
            }
    }
}
