/*
 * Checks that SpecialCallInterceptor handles only requests marked special. On those it applies the
 * center's request-header handlers, sends TAP-GSLB, and hands the response's TAP-GSLB to the HTTP
 * DNS core's GSLB handler. Unmarked requests keep exactly their own headers. Response-header
 * interceptors see the responses to both kinds of request.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.cipher.DeviceCipher
import com.heytap.common.interfaces.*
import com.heytap.httpdns.*
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.env.*
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.tap.RequestAttributes
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpecialCallInterceptorTest {
    private val server = MockWebServer().on(1)
    /**
     * The executor has a single thread, so awaiting an empty task waits for all work submitted
     * before it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        server.shutdown()
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
        resetDnsSingletons()
    }

    @Test
    fun specialCallsGetHandlerHeadersAndGslbReachesHttpDns() {
        val ctx = RuntimeEnvironment.getApplication()
        val center = newCenter()
        center.regComponent(HttpComponent::class.java, DeviceCipher(ctx, center.logger, ""))
        // innerWhiteList holds loop(1), the host the calls go to, and the core is built on the
        // same center the client uses, so GSLB versions from responses reach core.gslbHandler.
        val core = HttpDnsCore(center, DnsEnvironment(EnvironmentType.RELEASE, "CN"), HttpDnsConfig(innerWhiteList = listOf(loop(1))),
            AllnetDnsConfig(false, "CN"), HttpDnsDao.getOrCreate(ctx, center.logger), ctx.getSharedPreferences("dns", 0), null, executor)
        center.addRequestHeaderHandle(object : RequestHeaderHandler {
            // For X-Drop the handler returns nothing, and for TAP-APP-CONF-VER it returns v2,
            // which the request also carries in "v1,v2".
            override fun getHeaders(url: String) = mapOf("X-Drop" to "", "TAP-APP-CONF-VER" to "v2")
        })
        val seen = mutableListOf<String?>()
        center.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            override fun onResponseHeader(url: String, headerGet: (String) -> String?) { seen += headerGet("X-Seen") }
        })
        val client = newClient(center)
        fun call(special: Boolean): RecordedRequest {
            server.enqueue(MockResponse().addHeader("TAP-GSLB", "2,7").addHeader("X-Seen", "$special"))
            val request = Request.Builder().url(server.link()).header("X-Drop", "1").header("TAP-APP-CONF-VER", "v1,v2").build()
            RequestAttributes.setSpecialCall(request, special)
            client.newCall(request).execute().close()
            return server.takeRequest()
        }

        val sent = call(true)
        // On the special call, X-Drop is removed, v2 is moved to the front without being
        // duplicated ("v2,v1"), and a TAP-GSLB header is added.
        assertEquals(listOf(null, "v2,v1", "0,0"), listOf("X-Drop", "TAP-APP-CONF-VER", "TAP-GSLB").map { sent.getHeader(it) })
        // The GSLB update runs on the executor, so the test waits for it before reading the
        // version.
        executor.submit {}.get()
        // The response's TAP-GSLB "2,7" leaves version 7 stored for loop(1).
        assertEquals(7L, core.gslbHandler.getHostVersion(loop(1)))

        val plain = call(false)
        // The unmarked request keeps its own X-Drop and version order, and gets no TAP-GSLB.
        assertEquals(listOf("1", "v1,v2", null), listOf("X-Drop", "TAP-APP-CONF-VER", "TAP-GSLB").map { plain.getHeader(it) })
        // Interceptors run for both calls, in call order.
        assertEquals(listOf("true", "false"), seen)
    }
}
