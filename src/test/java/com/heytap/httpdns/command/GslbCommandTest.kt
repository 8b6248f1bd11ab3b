/*
 * These tests check how the DNS core turns TAP-GSLB response headers into commands and which
 * headers it then adds to requests, going through HeyCenter's header interceptors against a stub
 * DNS server. Each test builds a fresh core on a single-thread executor. It passes the core a
 * SharedPreferences wrapper whose getBoolean can block through `hold`. After each response header
 * the test drains the executor, so the command has finished before anything is asserted. A
 * response value holds semicolon-separated entries, each beginning with two comma-separated fields
 * and sometimes followed by more arguments.
 */
package com.heytap.httpdns.command

import android.content.SharedPreferences
import com.heytap.common.bean.DnsType
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.drain
import com.heytap.httpdns.ip
import com.heytap.httpdns.resetDnsSingletons
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.httpdns.startCore
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.DnsServer
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GslbCommandTest {
    private val server = DnsServer()
    private val executor = Executors.newSingleThreadExecutor()
    private val host = "api.example"
    private lateinit var center: HeyCenter
    private lateinit var core: HttpDnsCore
    /** Run in getBoolean, to hold a command run. */
    @Volatile
    private var hold: (() -> Unit)? = null

    @Before
    fun setUp() {
        // Singletons are cleared here and again in tearDown, so no core state carries from one
        // test to the next.
        resetDnsSingletons()
        // Points the core at the stub server; tearDown clears the property so no other test picks
        // up this URL.
        System.setProperty(ServerConstants.SERVER_URL_PROPERTY, server.url)
        server.unitSets[host] = "u1"
        server.ips[host] = listOf(DnsServer.Ip(ip(2)))
        server.whiteList += "localhost"
        val real = RuntimeEnvironment.getApplication().getSharedPreferences("dns", 0)
        val prefs = object : SharedPreferences by real {
            // hold runs first and can block the calling thread; `let` drops its result, so the
            // stored value is always returned.
            override fun getBoolean(key: String?, defValue: Boolean) = hold?.invoke().let { real.getBoolean(key, defValue) }
        }
        // startCore returns the HeyCenter and the core as a pair, and both are kept for the test's
        // helpers.
        startCore(executor, prefs = prefs).let { center = it.first; core = it.second }
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerConstants.SERVER_URL_PROPERTY)
        server.close()
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
        resetDnsSingletons()
    }

    /** HeyCenter's request headers but Route-Data. */
    private fun req(h: String = host) =
        center.getReqHeaderInterceptors().flatMap { it.getHeaders("https://$h/p").toList() }.toMap() - "Route-Data"

    /** A TAP-GSLB response header through HeyCenter. */
    private fun rsp(value: String, h: String = host, wait: Boolean = true) {
        center.getRspHeaderInterceptors().forEach { it.onResponseHeader("https://$h/p") { name -> value.takeIf { name == "TAP-GSLB" } } }
        if (wait) drain(executor)
    }

    @Test
    fun requestHeadersCarryVersionsUnitSetAndRouteData() {
        val d = core.getDeviceResource().deviceInfo
        val route = center.getReqHeaderInterceptors().single().getHeaders("https://$host/p")["Route-Data"]!!
        assertEquals(listOf("1", d.version, "id", d.region, d.model, "CN", "sec"), String(Base64.getDecoder().decode(route)).split("\u0001"))
        // With no host info yet, TAP-SET is empty and both TAP-GSLB fields are 0.
        assertEquals(mapOf("TAP-SET" to "", "TAP-GSLB" to "0,0"), req())
        core.refreshHost(host, true)
        assertEquals(mapOf("TAP-SET" to "u1", "TAP-GSLB" to "0,0"), req())
        // Version 3 of command 2 and version 4 of command 5 show up as "3,4", and while forced
        // local the request carries LOCAL-DNS and drops TAP-SET.
        rsp("2,3;5,4")
        assertEquals(mapOf("TAP-GSLB" to "3,4", "LOCAL-DNS" to "1"), req())
    }

    @Test
    fun localDnsCommandsRunInVersionOrderAndSkipStaleOrMalformedOnes() {
        rsp("6,7;2,5") // force at 5, then resume at 7
        // Entries run by version, so 2 at version 5 runs before 6 at version 7, and the host ends
        // unforced at "7,0".
        assertEquals(mapOf("TAP-SET" to "", "TAP-GSLB" to "7,0"), req())
        // The entries "x", the empty one, "3", "a,10" and "2,b" are skipped; 6 at version 8 runs
        // before 2 at version 9, so the host ends forced.
        rsp("2,9;x;;3;a,10;2,b;6,8")
        assertEquals(mapOf("TAP-GSLB" to "9,0", "LOCAL-DNS" to "1"), req())
        rsp("6,9")
        rsp("6,4")
        // Versions 9 and 4 are not above the saved 9, so neither entry changes anything.
        assertEquals(mapOf("TAP-GSLB" to "9,0", "LOCAL-DNS" to "1"), req())
        rsp("2,1", "other.example") // off the white list
        assertEquals(mapOf("TAP-SET" to "", "TAP-GSLB" to "0,0"), req("other.example"))
    }

    @Test
    fun refreshCommandsSaveTheirVersionOnlyOnSuccess() {
        val asked = { server.asked.last().params }
        rsp("1,1")
        // Command 1 asks the server with refreshSet=true and command 3 asks with false.
        assertEquals("true", asked()["refreshSet"])
        rsp("3,2")
        assertEquals("false", asked()["refreshSet"])
        // From here the stub answers 500, so the refresh at version 3 does not save its version.
        server.failWith = 500
        rsp("3,3")
        rsp("4,4,a,b,c")
        assertEquals("a", asked()["set"])
        assertEquals("a", core.getDnUnitSet(host))
        val ttl = HttpDnsDao.getOrCreate(RuntimeEnvironment.getApplication()).getDnUnitSet(host).single().ttl
        // The unit set from command 4 expires about an hour after now, with up to ten seconds of
        // slack for the test's run time.
        assertTrue(ttl - System.currentTimeMillis() in 3_590_000..3_600_000)
        val asks = server.asked.size
        rsp("4,5,a") // too few args
        // "4,5,a" has too few arguments, so it sends no request at all.
        assertEquals(asks, server.asked.size)
        rsp("5,1")
        // The first field stays at 2 from the last refresh the server answered; the failed command
        // 5 leaves the second field at 0.
        assertEquals("2,0", req()["TAP-GSLB"])

        server.failWith = 0
        server.whiteList += "new.example"
        // A command 5 sent on another host's response still moves this host's second field, and it
        // loads the server's new white list.
        rsp("5,1", "other.example") // global commands run for any host
        assertEquals("2,1", req()["TAP-GSLB"])
        assertTrue(core.isWhiteListed("new.example"))
    }

    @Test
    fun aForcedHostIsLookedUpLocallyAndADirectUnitSetHolds() {
        val local = "localhost"
        server.ips[local] = listOf(DnsServer.Ip(ip(3)))
        fun lookup() = center.lookup(local, 443, "https://$local/").dnsType
        // Command 2 forces this host to be looked up locally, and command 6 sends it back to HTTP
        // DNS.
        rsp("2,1", local)
        assertEquals(DnsType.TYPE_LOCAL, lookup())
        rsp("6,2", local)
        assertEquals(DnsType.TYPE_HTTP, lookup())
        // The unit set given directly by command 4 is sent as TAP-SET.
        rsp("4,3,d1,x,y")
        assertEquals("d1", req()["TAP-SET"])
    }

    @Test
    fun aHostRunsOneHeaderAtATime() {
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // hold clears itself on its first call, so only one getBoolean blocks: it signals
        // `entered`, then waits for `release`.
        hold = { hold = null; entered.countDown(); release.await() }
        rsp("6,1", wait = false)
        // Once the latch opens, the first header's command is running on the executor thread and
        // is blocked.
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        rsp("6,2", wait = false) // dropped: the host is busy
        release.countDown()
        drain(executor)
        // "1,0" shows that the header sent while the host was busy never ran.
        assertEquals("1,0", req()["TAP-GSLB"])
        // After the release the same header is taken, and version 2 is saved.
        rsp("6,2")
        assertEquals("2,0", req()["TAP-GSLB"])
    }
}
