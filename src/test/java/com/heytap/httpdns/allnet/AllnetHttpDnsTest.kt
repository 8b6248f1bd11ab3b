/*
 * Robolectric tests of AllnetHttpDnsLogic, which resolves hosts that are not on the white list
 * through a separate all-network request. setUp points the server URL property at a local
 * DnsServer, registers UrlParser as the IUrlParse service, gives app id1 the secret s1, and makes
 * cdn.example resolve to ip(2) and to ip6(1) with ttl 300. tearDown undoes each of these and
 * resets the static instance, the callback and the global switch. init creates the instance
 * directly, while the first test has HttpDnsCore create it from its AllnetDnsConfig.
 */
package com.heytap.httpdns.allnet

import android.content.Context
import android.telephony.TelephonyManager
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.cipher.DeviceCipher
import com.heytap.common.iinterface.IUrlParse
import com.heytap.common.iinterface.UrlParser
import com.heytap.common.interfaces.HttpComponent
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.HttpDnsResult
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.EnvironmentType
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.ip
import com.heytap.httpdns.ip6
import com.heytap.httpdns.resetDnsSingletons
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.DnsServer
import stubserver.DnsServer.Ip
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AllnetHttpDnsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = DnsServer()
    private val executor = Executors.newSingleThreadExecutor()
    private val host = "cdn.example"
    private val url = "https://$host/a"

    @Before
    fun setUp() {
        resetDnsSingletons()
        System.setProperty(ServerConstants.SERVER_URL_PROPERTY, server.url)
        HeyCenter.addService(IUrlParse::class.java, UrlParser)
        server.appSecrets["id1"] = "s1"
        server.ips[host] = listOf(Ip(ip(2)), Ip(ip6(1), ttl = 300))
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConstants.SERVER_URL_PROPERTY)
        (HeyCenter::class.java.getDeclaredField("SERVICES").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .remove(IUrlParse::class.java)
        // These statics outlive a test, so each is restored here.
        AllnetHttpDnsLogic.run { instance = null; callback = null; globalEnabled = true }
        server.close()
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
        resetDnsSingletons()
    }

    private fun init() = AllnetHttpDnsLogic.initInstance(ctx, "cn", "id1", "s1", executor)

    /**
     * onlyCache reads the cache without asking the server; the URL always has the path /a.
     */
    private fun lookup(h: String = host, onlyCache: Boolean = false) = AllnetHttpDnsLogic.lookup(h, "https://$h/a", onlyCache)

    /**
     * Waits for one queued task only, unlike the three rounds used by the core tests.
     */
    private fun drain() = executor.submit {}.get()

    @Test
    fun otherHostsAreLookedUpOnTheAllnetServerThenCachedPerCarrier() {
        val logger = Logger(LogLevel.LEVEL_VERBOSE)
        val center = HeyCenter(ctx, logger)
        center.regComponent(HttpComponent::class.java, DeviceCipher(ctx, logger, ""))
        HttpDnsCore(
            center, DnsEnvironment(EnvironmentType.RELEASE, "CN"), HttpDnsConfig(enabled = true, region = "CN"),
            AllnetDnsConfig(true, "cn", "id1", "s1"), HttpDnsDao.getOrCreate(ctx, logger), ctx.getSharedPreferences("dns", 0), null, executor
        )
        drain()
        // A core built with all-network DNS on is expected to have created exactly one instance
        // once its startup work is drained.
        assertEquals(1, AllnetHttpDnsLogic.getInstanceCount())
        val first = center.lookup(host, 443, url)
        assertEquals(DnsType.TYPE_HTTP_ALLNET, first.dnsType)
        assertEquals(listOf(ip(2), ip6(1)), first.ipList.map { it.ip })
        // Both IPs come back in server order, and every entry is expected with ttl 300, the value
        // given to the IPv6 entry.
        assertTrue(first.ipList.all { it.ttl == 300L && it.inetAddressList!!.single().hostAddress == it.ip })
        val p = server.asked.last().params
        assertEquals(setOf("dn", "ts", "appId", "sign", "uri", "f"), p.keys)
        // The request carries exactly these six parameters; uri is the scheme and host of the URL
        // without its path, and f is json.
        assertEquals(listOf(host, "id1", "https://$host", "json"), listOf(p["dn"], p["appId"], p["uri"], p["f"]))

        drain()
        val again = center.lookup(host, 443, url).ipList
        assertEquals(listOf(ip(2), ip6(1)), again.map { it.inetAddressList!!.single().hostAddress })
        // A host never looked up has no cached entry.
        assertNull(lookup("other.example", onlyCache = true))
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkOperator("46001")
        // A new network operator changes the carrier, so the entry cached under the old carrier is
        // no longer found.
        assertNull(lookup(onlyCache = true))
        assertEquals(2, server.asked.size) // the white list, then one all-network request
    }

    @Test
    fun badAnswersGiveNoIpsAndFillNoCache() {
        var body = ""
        // The /raw route answers every request with the current body, and the server URL is
        // pointed at it.
        server.route("/raw") { body }
        System.setProperty(ServerConstants.SERVER_URL_PROPERTY, server.url + "/raw")
        init()
        val ok = """{"ret":200,"version":1,"result":{"ttl":600,"ip":"${ip(2)}"}}"""
        // Four bad answers: ret 500, ttl 0, truncated JSON and an empty body; each gives no IPs
        // and costs exactly one request.
        listOf(ok.replace("200", "500"), ok.replace("600", "0"), ok.dropLast(1), "").forEachIndexed { i, b ->
            body = b
            assertTrue(b, lookup().isNullOrEmpty())
            drain()
            assertEquals(i + 1, server.asked.size)
        }
        // None of them stored an all-network row or filled the cache.
        assertTrue(HttpDnsDao.getOrCreate(ctx).queryIpInfoMapByType(DnsType.TYPE_HTTP_ALLNET).isEmpty())
        assertNull(lookup(onlyCache = true))
        body = ok
        // The valid body then resolves to ip(2).
        assertEquals(listOf(ip(2)), lookup()!!.map { it.ip })
    }

    @Test
    fun ipLiteralsEmptyHostsAndTheGlobalSwitchStopLookups() {
        init()
        assertNull(lookup(ip(2)))
        assertNull(lookup(ip6(1)))
        assertNull(lookup(""))
        AllnetHttpDnsLogic.globalEnabled = false
        assertNull(lookup())
        // With the switch off, no instance is counted and no request reaches the server.
        assertEquals(0, AllnetHttpDnsLogic.getInstanceCount())
        assertTrue(server.asked.isEmpty())
    }

    @Test
    fun dispatchResultCallsTheCallAndGlobalCallbacksOnTheExecutor() {
        init()
        // The executor's single thread, found by running a task on it.
        val worker = executor.submit<Thread> { Thread.currentThread() }.get()
        val calls = mutableListOf<List<Any>>()
        fun callback(tag: String) = object : AllnetDnsCallback {
            override fun onResult(context: Context, url: String, ip: String, dnsOk: Boolean, transferOk: Boolean, dnsCode: Int) {
                calls += listOf(tag, context, url, ip, dnsOk, transferOk, dnsCode, Thread.currentThread() == worker)
            }
        }
        AllnetHttpDnsLogic.callback = callback("global")
        val result = HttpDnsResult().apply { isFromCache = true; error = "reset" }
        AllnetHttpDnsLogic.dispatchResult(callback("call"), url, ip(2), result)
        AllnetHttpDnsLogic.dispatchResult(callback("call"), "", ip(2), result)
        drain()
        // Only the call with a non-empty url is delivered: first to the per-call callback, then to
        // the global one, both on the worker, with dnsOk false, transferOk false and dnsCode 1 for
        // a cached result with error "reset".
        assertEquals(listOf("call", "global").map { listOf(it, ctx, url, ip(2), false, false, 1, true) }, calls)
    }

    @Test
    fun emptyCredentialsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { AllnetHttpDnsLogic.initInstance(ctx, "cn", "", "s1", executor) }
        assertThrows(IllegalArgumentException::class.java) { AllnetHttpDnsLogic.initInstance(ctx, "cn", "id1", "", executor) }
        // An empty app id or an empty secret throws and leaves no instance behind.
        assertNull(AllnetHttpDnsLogic.instance)
    }
}
