/*
 * Robolectric tests of lookups through HttpDnsCore and a HeyCenter against a local DnsServer. They
 * cover where the white list comes from, server lookup and caching, tracing, fallback to the
 * system resolver, stale answers during a refresh, listeners, server failures, restart from
 * storage, connect results and stored server hosts. start builds a new center with a cipher and a
 * statistics helper, constructs the core on the single-thread executor and drains it. setUp puts
 * host on the server's white list with unit set u1. The helpers ip, ip6 and resetDnsSingletons are
 * also used by the other test classes in this package.
 */
package com.heytap.httpdns

import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.cipher.DeviceCipher
import com.heytap.common.interfaces.DnsListener
import com.heytap.common.interfaces.HttpComponent
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.EnvironmentType
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.trace.SettingsStore
import com.heytap.trace.TraceHandler
import com.heytap.trace.Tracer
import com.heytap.trace.savedSegments
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.DnsServer
import stubserver.DnsServer.Ip
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Loopback test addresses, built from the loopback address rather than written out. */
internal fun ip(n: Int): String = InetAddress.getByAddress(InetAddress.getLoopbackAddress().address.also { it[3] = n.toByte() }).hostAddress!!
/**
 * All sixteen bytes are zero except the last, which is n, so ip6(1) is the IPv6 loopback.
 */
internal fun ip6(n: Int): String = Inet6Address.getByAddress(null, ByteArray(16).also { it[15] = n.toByte() }).hostAddress!!

/**
 * Closes the database of any existing DAO, nulls its static instance and clears the static
 * listener list, so the next getOrCreate opens a new DAO over the stored rows.
 */
internal fun resetDnsSingletons() {
    HttpDnsDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
        (get(null) as HttpDnsDao?)?.database?.close()
        set(null, null)
    }
    (ListenerDispatcher::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
}

@RunWith(RobolectricTestRunner::class)
class HttpDnsCoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val logger = Logger(LogLevel.LEVEL_VERBOSE)
    private val server = DnsServer()
    private val executor = Executors.newSingleThreadExecutor()
    private val host = "api.example"
    private lateinit var center: HeyCenter
    private lateinit var core: HttpDnsCore
    /**
     * Each onHostIpsChanged call, recorded as host to IP list.
     */
    private val seen = mutableListOf<Pair<String, List<String>>>()
    private val listener = object : DnsListener {
        override fun onHostIpsChanged(host: String, ips: List<String>) { seen += host to ips }
        override fun onHostsChanged(hosts: List<String>) {}
    }
    /**
     * Each custom event map passed to the statistics callback, in order.
     */
    private val reports = mutableListOf<Map<String, String>>()
    private val stats = HttpStatConfig().apply {
        statisticCaller = object : StatisticCallback {
            override fun recordCustomEvent(context: android.content.Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                reports += map
            }
        }
    }

    @Before
    fun setUp() {
        resetDnsSingletons()
        System.setProperty(ServerConstants.SERVER_URL_PROPERTY, server.url)
        server.whiteList += host
        server.unitSets[host] = "u1"
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConstants.SERVER_URL_PROPERTY)
        server.close()
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
        resetDnsSingletons()
    }

    /**
     * inner becomes the config's inner white list; a tracer, when given, is handed to the core.
     */
    private fun start(inner: List<String> = listOf("inner.example"), tracer: Tracer? = null) {
        center = HeyCenter(ctx, logger)
        center.regComponent(HttpComponent::class.java, DeviceCipher(ctx, logger, ""))
        center.regComponent(HttpStatHelper::class.java, HttpStatHelper(ctx, stats))
        core = HttpDnsCore(
            center, DnsEnvironment(EnvironmentType.RELEASE, "CN"),
            HttpDnsConfig(enabled = true, unitSetEnabled = true, region = "CN", innerWhiteList = inner),
            AllnetDnsConfig(false, "CN"), HttpDnsDao.getOrCreate(ctx, logger), ctx.getSharedPreferences("dns", 0), tracer, executor
        )
        drain()
    }

    /** Waits for the queued tasks and the ones they queue. */
    private fun drain() = repeat(3) { executor.submit {}.get() }

    /**
     * Looks a host up for port 443 with an https URL for it.
     */
    private fun lookup(h: String = host) = center.lookup(h, 443, "https://$h/")

    /**
     * Counts requests to the unit-set lookup path.
     */
    private fun dnsAsks() = server.asked.count { it.path == ServerConstants.Api.dnUnitUrl() }

    /**
     * The HTTP-type rows the DAO stores for host under the device's carrier; the !! fails the test
     * when there are none.
     */
    private fun storedIps() = HttpDnsDao.getOrCreate(ctx).queryIpInfoList(host, DnsType.TYPE_HTTP, core.getDeviceResource().deviceInfo.carrier)!!

    @Test
    fun whiteListComesFromServerAndConfig() {
        start()
        // Matching ignores case: API.example is listed.
        assertTrue(core.isWhiteListed("API.example"))
        assertTrue(core.isWhiteListed("inner.example"))
        assertFalse(core.isWhiteListed("other.example"))
        // The only startup request is for the white list, sent with region CN.
        assertEquals("CN", server.asked.single().params["region"])
        val dao = HttpDnsDao.getOrCreate(ctx)
        // Both the server's entry and the inner entry are stored.
        assertEquals(setOf(host, "inner.example"), dao.getWhiteDomainList().map { it.host }.toSet())

        // clearHost removes one host from memory and storage; resetWhiteList then removes the
        // rest, inner entries included.
        core.clearHost(host)
        assertFalse(core.isWhiteListed(host))
        assertEquals(listOf("inner.example"), dao.getWhiteDomainList().map { it.host })
        core.resetWhiteList()
        assertFalse(core.isWhiteListed("inner.example"))
        assertTrue(dao.getWhiteDomainList().isEmpty())
    }

    @Test
    fun whiteListedHostIsLookedUpOnTheServerThenServedFromCache() {
        // Two IPv4 addresses weighted 1 and 9, plus one IPv6 address with the default weight.
        server.ips[host] = listOf(Ip(ip(2), weight = 1), Ip(ip(3), weight = 9), Ip(ip6(1)))
        start()
        val first = lookup()
        assertEquals(DnsType.TYPE_HTTP, first.dnsType)
        assertEquals("u1", first.dnUnitSet)
        // IPv6 first, then by weight
        assertEquals(listOf(ip6(1), ip(3), ip(2)), first.ipList.map { it.ip })
        // Each entry carries the looked-up port 443 and exactly one resolved address equal to its
        // ip string.
        assertTrue(first.ipList.all { it.port == 443 && it.inetAddressList!!.single().hostAddress == it.ip })
        // The lookup request sends the host, the region and refreshSet=true, with empty adg and
        // set.
        assertEquals(mapOf("dn" to host, "region" to "CN", "adg" to "", "set" to "", "refreshSet" to "true"), server.asked.last().params)
        // All three IPs are stored with port 443 and unit set u1.
        assertEquals(3, storedIps().count { it.port == 443 && it.dnUnitSet == "u1" })

        assertEquals(first.ipList.map { it.ip }, lookup().ipList.map { it.ip })
        // The second lookup is answered from the cache, so the server still has only one lookup
        // request.
        assertEquals(1, dnsAsks())

        // localhost is not white-listed, so it resolves locally to loopback addresses and sends no
        // request.
        val local = lookup("localhost")
        assertEquals(DnsType.TYPE_LOCAL, local.dnsType)
        assertTrue(local.ipList.isNotEmpty() && local.ipList.all { it.inetAddress!!.isLoopbackAddress })
        assertEquals(1, dnsAsks())
    }

    @Test
    fun serverRequestsAreTracedWhenTracingIsOn() {
        server.ips[host] = listOf(Ip(ip(2)))
        // Both server requests, for the white list and then the lookup, are expected as saved
        // segments whose traceIds match the request headers in the same order.
        start(tracer = TraceHandler(SettingsStore(100, ctx.packageName, "1")))
        lookup()
        val saved = savedSegments()
        assertEquals(2, server.asked.size)
        assertEquals(server.asked.map { it.headers.getFirst("traceId") }, saved.map { it["traceId"] })
        val serverIp = InetAddress.getLoopbackAddress().hostAddress
        // Each segment records status 200, the loopback server address and a GET method name under
        // the server URL.
        assertTrue(saved.all { it["status"] == "200" && it["serverIp"] == serverIp && it["methodName"]!!.startsWith("GET ${server.url}/") })
    }

    @Test
    fun withoutServerLookupsFallBackToTheSystemResolver() {
        // Without a server URL no request is made, yet localhost from the inner list still counts
        // as white-listed and resolves locally.
        System.clearProperty(ServerConstants.SERVER_URL_PROPERTY)
        start(inner = listOf("localhost"))
        assertTrue(core.isWhiteListed("localhost"))
        val local = lookup("localhost")
        assertEquals(DnsType.TYPE_LOCAL, local.dnsType)
        assertTrue(local.ipList.isNotEmpty())
        assertTrue(server.asked.isEmpty())
    }

    @Test
    fun expiredIpsAreServedStaleWhileRefreshedAndFailuresAreStored() {
        server.ips[host] = listOf(Ip(ip(2)), Ip(ip(3)))
        start()
        lookup()
        val cached = core.getDnsCache()!!.getAddressInfo(host)!!
        // Expiring every cached IP while the server now answers ip(4): the next lookup still
        // returns the old pair while a refresh runs on the executor.
        cached.ipList.forEach { it.expire = 0 }
        server.ips[host] = listOf(Ip(ip(4)))
        assertEquals(listOf(ip(2), ip(3)), lookup().ipList.map { it.ip }.sorted())
        drain()
        assertEquals(listOf(ip(4)), lookup().ipList.map { it.ip })
        // After the refresh the new IP is served; two lookup requests were made in all.
        assertEquals(2, dnsAsks())

        core.markConnectResult(host, 443, ip(4), false, "refused")
        val failed = storedIps().single { it.port == 443 }
        // The failed connect on port 443 is stored with failCount 1 and its message.
        assertEquals(1 to "refused", failed.failCount to failed.failMsg)
        drain()
        assertEquals(2, dnsAsks()) // the port-0 entry is still available

        // Once the cache has expired again, another failure report leads to a third lookup
        // request.
        cached.ipList.forEach { it.expire = 0 }
        core.markConnectResult(host, 443, ip(4), false, "refused")
        drain()
        assertEquals(3, dnsAsks())
    }

    @Test
    fun changedIpListNotifiesListeners() {
        ListenerDispatcher.addListener(listener)
        server.ips[host] = listOf(Ip(ip(2)), Ip(ip(3)))
        start()
        lookup()
        // The listener sees host with both IPs exactly once.
        assertEquals(listOf(host to listOf(ip(2), ip(3))), seen)
    }

    @Test
    fun serverFailuresLeaveTheCacheAndReportFalse() {
        server.ips[host] = listOf(Ip(ip(2)))
        start()
        lookup()
        Thread.currentThread().interrupt() // an interrupted refresh leaves no host marked as in progress
        assertThrows(InterruptedException::class.java) { core.getDnsCache()!!.refreshHost(host, true, true, false) }
        assertTrue(core.refreshHost(host, true))
        server.failWith = 500
        // A 500 response and, below, an empty IP list both make refreshHost report false.
        assertFalse(core.refreshHost(host, true))
        server.failWith = 0
        server.ips[host] = emptyList()
        assertFalse(core.refreshHost(host, true))
        val again = lookup()
        // After those failures the earlier unit set and IP are still served.
        assertEquals("u1" to listOf(ip(2)), again.dnUnitSet to again.ipList.map { it.ip })

        // A blank unit set (asked with refreshSet=true) also fails, but deletes the stored unit set (DnsUnionLogic.saveDnUnitSet).
        server.unitSets[host] = ""
        server.ips[host] = listOf(Ip(ip(3)))
        // The four-argument call is expected to report false and to leave no unit set in memory or
        // in the DAO.
        assertFalse(core.getDnsCache()!!.refreshHost(host, false, true, true))
        assertNull(core.getDnUnitSet(host))
        assertTrue(HttpDnsDao.getOrCreate(ctx).getDnUnitSet(host).isEmpty())
    }

    @Test
    fun restartWithoutServerServesTheStoredLookup() {
        server.ips[host] = listOf(Ip(ip(2)))
        start()
        lookup()
        // Dropping the singletons and the server URL, then starting again, leaves only the stored
        // rows to answer from.
        resetDnsSingletons()
        System.clearProperty(ServerConstants.SERVER_URL_PROPERTY)
        start()
        val again = lookup()
        // The new core serves ip(2) as an HTTP result without contacting the server, so the count
        // stays at 1.
        assertEquals(DnsType.TYPE_HTTP to listOf(ip(2)), again.dnsType to again.ipList.map { it.ip })
        assertEquals(1, dnsAsks())
    }

    @Test
    fun connectResultsSteerTheNextLookup() {
        server.ips[host] = listOf(Ip(ip(2)), Ip(ip(3)))
        start()
        lookup()
        core.markConnectResult(host, 443, ip(2), false, "refused")
        assertEquals(listOf(ip(3)), lookup().ipList.map { it.ip }) // a recently failed IP is left out
        core.markConnectResult(host, 443, ip(2), true, "")
        assertEquals(listOf(ip(2)), lookup().ipList.map { it.ip }) // the last good IP is served alone
        // The successful connect resets the stored failCount of ip(2) on port 443 to 0.
        assertEquals(0, storedIps().single { it.ip == ip(2) && it.port == 443 }.failCount)
    }

    @Test
    fun storedServersAreTriedBeforeThePresetOne() {
        // The URL of a DnsServer closed at once, so requests to it fail.
        val dead = DnsServer().apply { close() }.url
        val carrier = DeviceCipher(ctx, logger, "").carrier
        // Stores, for the preset URL under this device's carrier, a server list that holds only
        // the dead URL.
        HttpDnsDao.getOrCreate(ctx, logger).updateServerHostList(server.url, carrier, listOf(ServerHostInfo(server.url, dead)))
        server.ips[host] = listOf(Ip(ip(2)))
        start()
        assertEquals(listOf(ip(2)), lookup().ipList.map { it.ip })
        // Two statistics reports are expected, failure then success, and the last names the
        // looked-up host.
        assertEquals(listOf("false", "true"), reports.map { it["success"] })
        assertEquals(host, reports.last()["host"])
    }
}
