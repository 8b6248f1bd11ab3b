/*
 * Checks the client's retry and connection-eviction rules against a loopback MockWebServer. A fake
 * DnsHandler records refreshed hosts and allows two DNS retries. connections() reads each
 * request's sequenceNumber, its index on its connection: 0 means a new connection, so a 0 where a
 * reuse was possible shows the old connection was evicted. The tests cover the 389 and 399 retry
 * codes, eviction after a 5xx or a failed attempt, per-request redirect and connect-retry
 * settings, and eviction when a host's IP list changes.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.bean.RequestParams
import com.heytap.common.bean.TriState
import com.heytap.common.interfaces.DnsHandler
import com.heytap.httpdns.ListenerDispatcher
import com.heytap.httpdns.resetDnsSingletons
import com.heytap.nearx.tap.RequestAttributes
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RetryAndEvictionTest {
    private val server = MockWebServer().on(1)
    private val refreshed = mutableListOf<String>()
    private val center = newCenter().apply {
        regComponent(DnsHandler::class.java, object : DnsHandler {
            override fun refresh(host: String) { refreshed += host }
            override fun getDnsRetryCount(host: String) = 2
        })
        answer("api.test", loop(1))
    }
    /**
     * The short read timeout makes a NO_RESPONSE reply fail quickly with an IOException.
     */
    private val client = newClient(center) { readTimeout(300, TimeUnit.MILLISECONDS) }

    @After
    fun tearDown() {
        server.shutdown()
        resetDnsSingletons()
    }

    /**
     * Every queued response carries Location, so each 3xx is a usable redirect; on other codes the
     * header is ignored.
     */
    private fun enqueue(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it).setHeader("Location", "/b")) }

    private fun connections(n: Int = 3) = List(n) { server.takeRequest().sequenceNumber }

    @Test
    fun codes389And399RetryOnce() {
        enqueue(389, 389)
        assertEquals(389, client.get(server.link("api.test"), RequestParams()).code)
        assertEquals(listOf("api.test", "api.test"), refreshed)
        // Each 389 refreshes the host, but only one retry is made, so the second 389 is returned.
        // Both requests are at sequence 0, so the retry did not reuse the first connection.
        assertEquals(listOf(0, 0), connections(2))

        // The second server shares the first one's port on loop(2), so a retry to a different IP
        // keeps the port.
        val other = MockWebServer().on(2, server.port)
        server.enqueue(MockResponse().setResponseCode(399).setHeader("TAP-RETRY-IP", "x,${loop(2)}"))
        other.enqueue(MockResponse())
        assertEquals(200, client.get(server.link("api.test"), RequestParams()).code)
        val retry = other.takeRequest()
        other.shutdown()
        // The retry carries MAX-RETRY TRUE, the first address as Last-Ip, and TAP-RETRY-IP holding
        // only loop(2), without the leading "x" entry from the 399 response.
        assertEquals(listOf("TRUE", loop(1), loop(2)), listOf("MAX-RETRY", "Last-Ip", "TAP-RETRY-IP").map { retry.getHeader(it) })
    }

    @Test
    fun serverErrorsAndFailedConnectionsEvictTheAddress() {
        enqueue(200, 500, 200)
        repeat(3) { client.get(server.link()).close() }
        // 0, 1, 0: the second call reuses the pooled connection, and the 500 on it evicts that
        // connection, so the third call opens a new one.
        assertEquals(listOf(0, 1, 0), connections())

        // a failed attempt also drops the busy connection to the same address
        server.enqueue(MockResponse().setBody("open"))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        enqueue(200)
        // The body is left unread, so the pooled connection stays busy. The next call must open a
        // new connection, which gets NO_RESPONSE and times out.
        val open = client.get(server.link())
        assertThrows(IOException::class.java) { client.get(server.link()) }
        open.close()
        client.get(server.link()).close()
        // 1, 0, 0: open reused the idle connection from above. The failed call had a new
        // connection. The failure also dropped the busy one, so after open is closed the last call
        // connects fresh.
        assertEquals(listOf(1, 0, 0), connections())
    }

    @Test
    fun redirectsAndConnectRetriesFollowRequestElseClient() {
        enqueue(302, 200, 302)
        // The first 302 is followed to /b and ends with that 200. The next request turns redirects
        // off and gets the remaining 302 itself.
        assertEquals(200, client.get(server.link()).code)
        assertEquals(302, client.get(server.link(), RequestParams(followRedirects = TriState.FALSE)).code)

        val closed = MockWebServer().on(2).apply { shutdown() }
        fun attempts(params: RequestParams?) = req(closed.link(loop(2)), params).also {
            assertThrows(IOException::class.java) { client.newCall(it).execute() }
        }.let { RequestAttributes.getConnectAttemptCount(it) }
        assertEquals(2, attempts(RequestParams()))
        // Both the default RequestParams and no params give 2 attempts, the client's own default.
        // Turning retry off explicitly gives 0.
        assertEquals(2, attempts(null))
        assertEquals(0, attempts(RequestParams(retryOnConnectionFailure = TriState.FALSE)))
    }

    @Test
    fun newIpListEvictsTheHostsConnections() {
        // The evictor listens for IP-list changes on this client. The reachability fence at the
        // end keeps it from being collected before every change has been dispatched.
        val evictor = ConnectionEvictor(client)
        enqueue(200, 200, 200, 200)
        listOf(null, null, "other.test", "api.test").forEach { changed ->
            changed?.let { ListenerDispatcher.onHostIpsChanged(it, listOf(loop(3))) }
            client.get(server.link("api.test")).close()
        }
        // 0, 1, 2, 0: no change and a change for another host both leave the connection reused. A
        // new IP list for api.test evicts it.
        assertEquals(listOf(0, 1, 2, 0), connections(4))
        java.lang.ref.Reference.reachabilityFence(evictor)
    }
}
