/*
 * Checks that TraceInterceptor records the outcome of each call in HttpFilterManager, keyed by
 * host, port and the RequestCache key, but only while the MonitorManager is enabled. Exceptions
 * from the call still reach the caller unchanged.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.bean.RequestCache
import com.heytap.common.bean.RequestParams
import com.heytap.common.manager.HttpFilterManager
import com.heytap.common.manager.MonitorManager
import com.heytap.nearx.okhttp3.Request
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TraceInterceptorTest {
    private val server = MockWebServer().on(1)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun outcomesAreMarkedAndErrorsPassThrough() {
        val center = newCenter()
        val monitor = MonitorManager().apply { setEnabled(true) }
        val filter = HttpFilterManager()
        center.regComponent(MonitorManager::class.java, monitor)
        center.regComponent(HttpFilterManager::class.java, filter)
        val client = newClient(center) { readTimeout(300, TimeUnit.MILLISECONDS) }
        // Each call is tagged with its own RequestCache key, so every outcome below has its own
        // filter state. params may be null.
        fun call(key: String, url: String = server.link(), params: RequestParams? = null) = client.newCall(
            Request.Builder().url(url).tag(RequestCache::class.java, RequestCache(key)).tag(RequestParams::class.java, params).build()
        ).execute().close()
        fun state(key: String, host: String = loop(1), port: Int = server.port) = filter.state(host, port, key)

        listOf(503, 404).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        call("a")
        call("b")
        // The 503 counts as a failure and the 404 does not, yet the 404's code is still stored as
        // "rsp code 404".
        assertEquals(listOf(1, 0), listOf("a", "b").map { state(it)!!.failures })
        assertEquals("rsp code 404", state("b")!!.code)

        // both 399 attempts count; the second ends the call
        repeat(2) { server.enqueue(MockResponse().setResponseCode(399)) }
        // With RequestParams the first 399 is retried. The second one ends the call with
        // InterruptedIOException, and both attempts count, so "c" has 2 failures.
        assertThrows(InterruptedIOException::class.java) { call("c", params = RequestParams()) }
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertThrows(SocketTimeoutException::class.java) { call("d") }
        val closed = MockWebServer().on(2).apply { shutdown() }
        assertThrows(ConnectException::class.java) { call("e", closed.link(loop(2))) }
        // The read timeout and the refused connect each count one failure. The refused one is
        // stored under loop(2) and the closed server's port.
        assertEquals(listOf(2, 1, 1), listOf(state("c"), state("d"), state("e", loop(2), closed.port)).map { it!!.failures })

        monitor.setEnabled(false)
        server.enqueue(MockResponse().setResponseCode(502))
        call("f")
        // After the monitor is turned off, even a 502 leaves no state.
        assertNull(state("f"))
    }
}
