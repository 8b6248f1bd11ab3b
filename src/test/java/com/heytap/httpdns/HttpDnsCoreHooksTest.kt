/*
 * Robolectric tests of the HttpDnsCore calls that callers use directly: checkHostType,
 * reportRequestResult with the all-network callback, manual refreshes, updateDnSet and checkReady.
 * startCore builds a new HeyCenter and core on the shared executor and drains it, so startup
 * requests have finished before any assertion runs. setUp and tearDown reset the DNS singletons
 * and the static AllnetHttpDnsLogic instance, point the server URL property at a local DnsServer
 * and then clear it, and remove the IpAddressVerifier from the static services map, so no test
 * sees another's state.
 */
package com.heytap.httpdns

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.cipher.DeviceCipher
import com.heytap.common.interfaces.HttpComponent
import com.heytap.common.interfaces.IpAddressVerifier
import com.heytap.common.util.HostTool
import com.heytap.httpdns.allnet.AllnetDnsCallback
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.allnet.AllnetHttpDnsLogic
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.env.EnvironmentType
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.DnsServer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** HttpDnsCore on a new HeyCenter, api.example on the inner white list, started. */
internal fun startCore(
    ex: ExecutorService, enabled: Boolean = true, allnet: AllnetDnsConfig = AllnetDnsConfig(false, "CN"),
    prefs: SharedPreferences? = null
): Pair<HeyCenter, HttpDnsCore> {
    val ctx = RuntimeEnvironment.getApplication()
    val center = HeyCenter(ctx, Logger(LogLevel.LEVEL_VERBOSE))
    center.regComponent(HttpComponent::class.java, DeviceCipher(ctx, center.logger, ""))
    // api.example is placed on the inner white list here, so the core can treat it as listed
    // without the server sending any list.
    val config = HttpDnsConfig(enabled, true, "CN", "id", "sec", innerWhiteList = listOf("api.example"))
    // A prefs value passed by the caller replaces the default "dns" preferences; the DAO is the
    // singleton that resetDnsSingletons drops.
    val core = HttpDnsCore(center, DnsEnvironment(EnvironmentType.RELEASE, "CN"), config, allnet, HttpDnsDao.getOrCreate(ctx),
        prefs ?: ctx.getSharedPreferences("dns", 0), null, ex)
    // Construction queues work on the executor, such as the startup white-list request that a
    // later test counts; draining lets the assertions see its results.
    drain(ex)
    return center to core
}

/** Waits for the queued tasks and the ones they queue. */
internal fun drain(ex: ExecutorService) = repeat(3) { ex.submit {}.get() }

@RunWith(RobolectricTestRunner::class)
class HttpDnsCoreHooksTest {
    private val server = DnsServer()
    private val executor = Executors.newSingleThreadExecutor()
    private val host = "api.example"
    /**
     * All-network DNS on, with an app id and secret; a test copies it to attach a callback.
     */
    private val allnetOn = AllnetDnsConfig(true, "CN", "id", "sec")

    @Before
    fun setUp() {
        resetDnsSingletons()
        AllnetHttpDnsLogic.instance = null
        // Every server request of the core goes to the local DnsServer until tearDown clears the
        // property.
        System.setProperty(ServerConstants.SERVER_URL_PROPERTY, server.url)
        // The unit set the server returns for host.
        server.unitSets[host] = "u1"
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConstants.SERVER_URL_PROPERTY)
        (HeyCenter::class.java.getDeclaredField("SERVICES").apply { isAccessible = true }.get(null) as MutableMap<Class<*>, Any>)
            .remove(IpAddressVerifier::class.java)
        server.close()
        executor.shutdown()
        // The single-thread executor is shut down after each test, so all startCore calls within
        // one test run their work in order on that one thread.
        executor.awaitTermination(10, TimeUnit.SECONDS)
        resetDnsSingletons()
        AllnetHttpDnsLogic.instance = null
    }

    @Test
    fun hostTypeFollowsTheSwitchesTheWhiteListAndAllnet() {
        // The verifier lets the core recognise IP literals; the third host, ip(2), is expected to
        // be 0 in every configuration.
        HeyCenter.addService(IpAddressVerifier::class.java, object : IpAddressVerifier {
            override fun verifyAsIpAddress(host: String) = HostTool.isIp(host)
        })
        val hosts = listOf(host, "other.example", ip(2))
        val plain = startCore(executor).second
        // Without all-network DNS only the white-listed host is 1: expected 1, 0, 0.
        assertEquals(listOf(1, 0, 0), hosts.map { plain.checkHostType(it) })
        val allnet = startCore(executor, allnet = allnetOn).second
        // With all-network DNS a domain that is not listed also becomes 1, but the IP literal
        // stays 0.
        assertEquals(listOf(1, 1, 0), hosts.map { allnet.checkHostType(it) })

        val off = startCore(executor, enabled = false, allnet = allnetOn).second
        // With HTTP DNS disabled every host is 0, even though all-network DNS is on.
        assertEquals(listOf(0, 0, 0), hosts.map { off.checkHostType(it) })
        // without HTTP DNS there is no cache to refresh
        assertFalse(off.refreshHost(host, true) || off.refreshHostAsync(host, true) || off.updateDnSet(host, "d", 0, "1", true))
    }

    @Test
    fun onlyAllnetRequestResultsReachTheCallbackOnTheExecutor() {
        // The callback records whether it ran on a thread other than this one.
        val caller = Thread.currentThread()
        val url = "https://o.example/"
        val seen = mutableListOf<List<Any>>()
        val callback = object : AllnetDnsCallback {
            override fun onResult(context: Context, url: String, ip: String, dnsOk: Boolean, transferOk: Boolean, dnsCode: Int) {
                seen += listOf(url, ip, dnsOk, transferOk, dnsCode, Thread.currentThread() != caller)
            }
        }
        val core = startCore(executor, allnet = allnetOn.copy(extDnsCallback = callback)).second
        // Reported as all-network with dnsOk false, transferOk true and error "reset"; it is
        // expected to arrive as dnsOk false, transferOk false and dnsCode 1.
        core.reportRequestResult(url, ip(2), DnsType.TYPE_HTTP_ALLNET.value, false, true, "reset")
        core.reportRequestResult(url, ip(3), DnsType.TYPE_HTTP.value, true, false, "")
        core.reportRequestResult(url, ip(4), DnsType.TYPE_LOCAL.value, true, false, "")
        // The callback runs on the executor, so the records are only complete after draining.
        drain(executor)
        // Only the all-network report reaches the callback; the HTTP and local ones are dropped.
        assertEquals(listOf(listOf(url, ip(2), false, false, 1, true)), seen)
    }

    @Test
    fun manualRefreshesReturnWhatTheirCommentsState() {
        server.ips[host] = listOf(DnsServer.Ip(ip(2)))
        val core = startCore(executor).second
        // Lists the refreshSet parameter of each unit-set request, in the order the server
        // received them.
        val asks = { server.asked.filter { it.path == ServerConstants.Api.dnUnitUrl() }.map { it.params["refreshSet"] } }
        assertTrue(core.refreshHost(host, true))
        assertFalse(core.refreshHost(host, false))
        drain(executor) // one in progress makes the next report false
        assertTrue(core.refreshHostAsync(host, true))
        assertFalse(core.refreshHostAsync(host, false))
        drain(executor)
        // Four unit-set requests are expected, with refreshSet false, false, true and false in
        // that order.
        assertEquals(listOf("false", "false", "true", "false"), asks())
        assertTrue(core.updateDnSet(host, "d", 0, "1", true))
        // updateDnSet sends the set it was given, "d", as the set parameter.
        assertEquals("d", server.asked.last().params["set"])

        // Counts white-list requests, including the one sent at startup.
        val lists = { server.asked.count { it.path == ServerConstants.Api.whiteListPath() } }
        assertTrue(core.checkReady(true, true))
        assertFalse(core.checkReady(false, true)) // the list is fresh
        assertFalse(core.checkReady(true, false))
        drain(executor)
        // Three white-list requests in all, counting the startup one.
        assertEquals(3, lists())
        core.resetWhiteList()
        assertTrue(core.checkReady(false, true)) // the list is expired

        // With the server answering 500, every refresh call and checkReady(true, true) are
        // expected to report false.
        server.failWith = 500
        assertFalse(core.refreshHost(host, true) || core.refreshHostAsync(host, true) || core.updateDnSet(host, "d", 0, "1", true))
        assertFalse(core.checkReady(true, true))
    }
}
