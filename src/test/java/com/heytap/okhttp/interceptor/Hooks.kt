/*
 * Shared helpers for the interceptor tests. They bind MockWebServer instances to separate loopback
 * addresses, build a center and an OkHttp client wired like the program's, fake HTTP DNS answers,
 * and turn statistics reports into strings. Tests usually create a center with newCenter, then
 * register components and answer() entries on it, and only then pass it to newClient. The client's
 * listener factory reads those components each time a call is created.
 */
package com.heytap.okhttp.interceptor

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.common.bean.DnsType
import com.heytap.common.event.EventDispatcher
import com.heytap.common.interfaces.LookupInterceptor
import com.heytap.nearx.okhttp3.*
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.*
import okhttp3.httpdns.IpInfo
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

/** A loopback address, built from the loopback one. */
internal fun loop(n: Int): String =
    InetAddress.getByAddress(InetAddress.getLoopbackAddress().address.also { it[3] = n.toByte() }).hostAddress!!

internal fun MockWebServer.on(n: Int, port: Int = 0) = apply { start(InetAddress.getByName(loop(n)), port) }
/**
 * host defaults to loop(1). A name such as "api.test" connects only if the center has an answer()
 * entry for it.
 */
internal fun MockWebServer.link(host: String = loop(1), path: String = "/") = "http://$host:$port$path"

internal fun newCenter() = HeyCenter(RuntimeEnvironment.getApplication(), Logger(LogLevel.LEVEL_VERBOSE))

/** The client as the program builds it: hooks on the chain, a stat listener per call, the centre for retries and DNS. */
internal fun newClient(center: HeyCenter, delegate: EventListener? = null, setup: OkHttpClient.Builder.() -> Unit = {}) =
    OkHttpClient.Builder().heyCenter(center).addInterceptor(SpecialCallInterceptor(center)).addInterceptor(TraceInterceptor(center))
        .eventListenerFactory {
            // A new listener is built for every call, sharing the center's EventDispatcher and
            // HttpStatHelper. Both are looked up when the call is created, so register them before
            // making calls.
            HttpStatEventListener(delegate, center.getComponent(EventDispatcher::class.java), center.getComponent(HttpStatHelper::class.java))
        }.apply(setup).build()

/** Answers [host] with [ip] on the lookup chain, as HTTP DNS does. */
internal fun HeyCenter.answer(host: String, ip: String) = addLookupInterceptors(object : LookupInterceptor {
    // Other hosts continue down the chain unchanged. The matching host gets a single HTTP-type
    // IpInfo and no further lookup.
    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse = if (chain.request().host != host) chain.proceed(chain.request())
    else DnsResponse(DnsType.TYPE_HTTP, listOf(IpInfo(host = host, dnsType = DnsType.TYPE_HTTP.value, ip = ip)))
})

/**
 * A non-null tag is stored under its own runtime class, so a RequestParams tag can later be
 * fetched by RequestParams::class.
 */
internal fun req(url: String, tag: Any? = null): Request = Request.Builder().url(url).apply { if (tag != null) tag(tag.javaClass, tag) }.build()
internal fun OkHttpClient.get(url: String, tag: Any? = null) = newCall(req(url, tag)).execute()

/**
 * Each report becomes one "appId categoryId eventId map" string; ReportersTest expects "7 c e
 * {k=v}", for example.
 */
internal fun statsTo(sink: MutableList<Any>) = HttpStatConfig().apply {
    statisticCaller = object : StatisticCallback {
        override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            sink += "$appId $categoryId $eventId $map"
        }
    }
}
