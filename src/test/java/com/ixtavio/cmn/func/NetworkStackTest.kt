/*
 * End-to-end checks of NetworkStack, built from an InitParameter, against stub DNS and
 * cloud-config servers. They cover HTTP DNS resolution of a whitelisted host with GSLB headers and
 * sampled stats, marking a refused IP, the 389 refresh-and-retry, the system-resolver path,
 * cloud-config queries, and tracing of DNS requests. setUp points the DNS server URL at the stub
 * and maps "localhost" to loop(2) with unit set "u1", and start builds one stack per call.
 * tearDown stops each stack's DNS executor and clears system properties, registered services and
 * DNS singletons, so the state of one test cannot leak into the next.
 */
package com.ixtavio.cmn.func

import com.heytap.common.bean.DnsType
import com.heytap.common.manager.HttpFilterManager
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.allnet.AllnetHttpDnsLogic
import com.heytap.httpdns.resetDnsSingletons
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.SignedConfigs
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.anotation.Query
import com.heytap.nearx.cloudconfig.configDb
import com.heytap.nearx.tap.RequestAttributes
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.okhttp.interceptor.link
import com.heytap.okhttp.interceptor.loop
import com.heytap.okhttp.interceptor.on
import com.heytap.okhttp.interceptor.req
import com.heytap.trace.savedSegments
import com.ixtavio.cmn.func.config.*
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.CloudConfigServer
import stubserver.DnsServer
import java.net.ConnectException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkStackTest {
    /**
     * A cloud-config row type, with name at field index 1, and a service interface whose typed
     * query looks up a row by name.
     */
    class Item { @FieldIndex(1) var name: String? = null }
    interface Items { fun byName(@Query("name") name: String): Item? }

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * "localhost" is in the whitelist, so with HTTP DNS on it resolves to the stub's loop
     * addresses, not the usual system address.
     */
    private val host = "localhost"
    private val dns = DnsServer()
    /**
     * Every stack built is kept, so tearDown can stop its DNS executor.
     */
    private val stacks = mutableListOf<NetworkStack>()
    /**
     * Each stats report is stored as "type id categoryId json", and the tests search these
     * strings.
     */
    private val reports = mutableListOf<String>()

    @Before
    fun setUp() {
        resetDnsSingletons()
        System.setProperty(ServerConstants.SERVER_URL_PROPERTY, dns.url)
        dns.unitSets[host] = "u1"
        dns.ips[host] = listOf(DnsServer.Ip(loop(2)))
    }

    @After
    fun tearDown() {
        stacks.forEach { it.dnsExecutor.shutdown(); it.dnsExecutor.awaitTermination(10, TimeUnit.SECONDS) }
        listOf(ServerConstants.SERVER_URL_PROPERTY, "cloudconfig.host", "cloudconfig.test.key").forEach(System::clearProperty)
        (HeyCenter::class.java.getDeclaredField("SERVICES").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The all-net DNS logic is kept in a static instance, so it is cleared along with the
        // other globals.
        AllnetHttpDnsLogic.instance = null
        dns.close()
        resetDnsSingletons()
    }

    /**
     * ratio becomes sampleRatio. The tests use 100, where every call is recorded, and 0, where
     * none is.
     */
    private fun start(httpDns: Boolean = true, trace: Boolean = false, cloud: Boolean = false, ratio: Int = 100) =
        NetworkStack(ctx, InitParameter.Builder().apply {
            httpExtConfig = HttpExtConfig.Builder().apply {
                httpDnsConfig = HttpDnsConfig.Builder().apply { enableHttpDns = httpDns; region = "CN"; innerWhiteList = listOf(host) }.build()
                appTraceConfig = AppTraceConfig.Builder().apply { enableTrace = trace }.build()
                cloudConfig = CloudConfig.Builder().apply { enableCloudConfig = cloud; productId = 7 }.build()
                httpStatConfig = HttpStatConfig2().apply {
                    sampleRatio = ratio
                    statisticCallback = HttpStatConfig2.StatisticCallback2 { _, type, id, json, extra -> reports += "$type $id ${extra["categoryId"]} $json" }
                }
            }.build()
        }.build(), ApiEnv.TEST).also { s -> stacks += s; repeat(3) { s.dnsExecutor.submit {}.get() } }

    /** A special call (the kind that gets the GSLB headers) to [web], by host name. */
    private fun call(s: NetworkStack, web: MockWebServer): String {
        web.enqueue(MockResponse().setBody("ok"))
        // The call is marked special so it gets the GSLB headers. It goes to the host name, so the
        // stack's resolver decides the address.
        val request = req(web.link(host)).also { RequestAttributes.setSpecialCall(it, true) }
        return s.client.newCall(request).execute().body()!!.string()
    }

    /**
     * Only reports containing " http_call " are call stats; other reports are skipped.
     */
    private fun calls() = reports.filter { " http_call " in it }

    @Test
    fun whiteListedHostIsResolvedByHttpDnsWithGslbHeadersAndSampledStats() {
        val web = MockWebServer().on(2)
        val s = start()
        repeat(2) { assertEquals("ok", call(s, web)) }
        val got = List(2) { web.takeRequest() }
        web.shutdown()
        // headers are built before the lookup, so the unit set goes out from the second call on
        assertEquals(listOf(null, "u1"), got.map { it.getHeader("TAP-SET") })
        assertTrue(got.all { r -> listOf("TAP-GSLB", "Route-Data").all { r.getHeader(it) != null } })
        // The unit-set endpoint is asked about the host only once across both calls.
        assertEquals(1, dns.asked.count { it.path == ServerConstants.Api.dnUnitUrl() && it.params["dn"] == host })
        // At ratio 100 both calls produce an http_call report with type 0, category net, target
        // loop(2) and rule HTTP_DNS.
        assertEquals(2, calls().count { it.startsWith("0 http_call net ") && "\"targetIp\":\"${loop(2)}\"" in it && "\"rule\":\"HTTP_DNS\"" in it })
    }

    @Test
    fun aRefusedIpIsMarkedFailedInHttpDnsAndA503InTheHostFilter() {
        val web = MockWebServer().on(1) // nothing listens on loop(2) at its port
        // loop(2) gets the higher weight, and the test expects it to be tried first, so the first
        // call is refused.
        dns.ips[host] = listOf(DnsServer.Ip(loop(2), weight = 9), DnsServer.Ip(loop(1), weight = 1))
        val s = start()
        val get = { s.client.newCall(req(web.link(host))).execute().use { it.code } }
        assertThrows(ConnectException::class.java) { get() }
        val stored = HttpDnsDao.getOrCreate(ctx).queryIpInfoList(host, DnsType.TYPE_HTTP, s.httpDns.getDeviceResource().deviceInfo.carrier)!!
        // The refused address is stored in the DNS table with failCount 1 for this port.
        assertEquals(1, stored.single { it.ip == loop(2) && it.port == web.port }.failCount)
        web.enqueue(MockResponse().setResponseCode(503))
        assertEquals(503, get())
        // Only the 503 call reached the server; the refused call did not fall back to loop(1).
        assertEquals(1, web.requestCount)
        web.shutdown()
        // The filter state for the host and this server's port.
        val state = s.heyCenter.getComponent(HttpFilterManager::class.java)!!.state(host, web.port, "")!!
        // The code is the last one seen, and the refused connect and the 503 count one failure
        // each.
        assertEquals("rsp code 503" to 2, state.code to state.failures) // the refused connect, then the 503
    }

    @Test
    fun code389RefreshesTheHostOnHttpDnsAndRetriesOnTheNewIp() {
        val old = MockWebServer().on(2)
        // new shares old's port on loop(3), so after the refresh only the IP changes.
        val new = MockWebServer().on(3, old.port)
        old.dispatcher = object : Dispatcher() {
            // Every request to the old server gets 389 and also moves the DNS answer to loop(3),
            // so the refresh triggered by 389 returns the new server.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(389).also { dns.ips[host] = listOf(DnsServer.Ip(loop(3))) }
        }
        assertEquals("ok", call(start(), new))
        // Exactly one request went to each server: one 389, then one retry to the new IP.
        assertEquals(1 to 1, old.requestCount to new.requestCount)
        listOf(old, new).forEach { it.shutdown() }
    }

    @Test
    fun withoutHttpDnsTheSystemResolvesAndNoTapSetIsSent() {
        val web = MockWebServer().on(1)
        // With HTTP DNS off, localhost resolves to loop(1) through the system, and ratio 0 stops
        // call stats.
        assertEquals("ok", call(start(httpDns = false, ratio = 0), web))
        val got = web.takeRequest()
        web.shutdown()
        assertNull(got.getHeader("TAP-SET"))
        // The unit-set endpoint is never asked, which is why TAP-SET is absent.
        assertTrue(dns.asked.none { it.path == ServerConstants.Api.dnUnitUrl() })
        assertEquals(emptyList<String>(), calls()) // ratio 0: no call is recorded
    }

    @Test
    fun cloudConfigChecksForUpdatesAndServesTypedQueriesOnlyWhenEnabled() {
        // With cloud config disabled, the stack exposes no CloudConfig.
        assertNull(start().cloudConfig)
        val configs = SignedConfigs()
        // The stub server holds "Items" at version 1, with a signed database containing one row
        // named "apple".
        configs.server.put(CloudConfigServer.Entry("Items", 1, 1, configs.signed("Items", 1, 1, configDb(1, listOf("apple")))))

        val cloud = start(cloud = true).cloudConfig!!
        cloud.checkUpdate(ctx, "Items", true)
        configs.server.close()
        // The check sends product 7 and asks for Items at version 0, because nothing was stored
        // locally yet.
        assertEquals(listOf("7" to listOf("Items" to 0)), configs.server.requests.map { r -> r.productId to r.items.map { it.configId to it.version } })
        // After the update, the typed query reads the downloaded row.
        assertEquals("apple", cloud.proxyManager.createService(Items::class.java).byName("apple")!!.name)
        // the check-update event reaches the statistics callback through CustomEventReporter, with the product id
        assertTrue(reports.any { it.startsWith("7 ") && "\"code\":\"200\"" in it })
    }

    @Test
    fun dnsServerRequestsAreTracedOnlyWhenTracingIsOn() {
        // Runs once with tracing off and then on. ShadowLog still holds nothing from the off pass,
        // so the second pass sees only its own segments.
        listOf(false, true).forEach { on ->
            dns.asked.clear()
            // refreshHost with true makes the stack send requests to the DNS stub.
            assertTrue(start(trace = on).httpDns.refreshHost(host, true))
            val ids = dns.asked.map { it.headers.getFirst("traceId") }
            // With tracing on, each DNS request's traceId header matches a saved segment, in the
            // same order. With tracing off, no segment is saved.
            assertEquals(if (on) ids else emptyList(), savedSegments().map { it["traceId"] })
            // Every DNS request carries a traceId only when tracing is on.
            assertEquals(on, ids.all { it != null })
        }
    }
}
