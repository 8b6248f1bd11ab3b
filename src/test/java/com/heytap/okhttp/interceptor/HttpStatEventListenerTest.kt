/*
 * Sends real calls through newClient to check HttpStatEventListener. The listener forwards some
 * callbacks to a delegate, sends a fixed sequence of CallEvents to the EventDispatcher, fills a
 * per-call stat read through CallExtensions, and reports through HttpStatHelper. The first test
 * fixes the full order for a successful call. The second covers a refused connect, an unfollowed
 * redirect and a body cut off mid-stream, each with the stat and report it leaves.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.CallEvent.*
import com.heytap.common.bean.*
import com.heytap.common.event.EventDispatcher
import com.heytap.nearx.okhttp3.*
import com.heytap.nearx.tap.CallExtensions
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.*
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class HttpStatEventListenerTest {
    /**
     * This server listens on loop(1), the address the center gives for "api.test".
     */
    private val server = MockWebServer().on(1)
    private val events = mutableListOf<Any>()
    private val reports = mutableListOf<Any>()
    private val center: HeyCenter = newCenter().apply {
        // Only the event kind is kept, in arrival order, so the whole sequence can be compared as
        // one list.
        regComponent(EventDispatcher::class.java, EventDispatcher().apply { register { e, _, _ -> events += e } })
        // reports gets one string per stat report, and the assertions search it for
        // "success=true".
        regComponent(HttpStatHelper::class.java, HttpStatHelper(RuntimeEnvironment.getApplication(), statsTo(reports)))
        answer("api.test", loop(1))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun eventsReachDelegateDispatcherAndStat() {
        val extras = mutableListOf<String>()
        val delegate = object : EventListener() {
            override fun connectSocketEnd(call: Call, address: InetSocketAddress, proxy: Proxy) { extras += "socket" }
            override fun newSteam(call: Call) { extras += "stream" }
            override fun requestEnd(call: Call, success: Boolean) { extras += "request $success" }
            override fun responseEnd(call: Call, success: Boolean, response: Response?) { extras += "response $success" }
        }
        // The 40 ms header delay and the two one-byte chunks 40 ms apart make header time and body
        // time at least 30 ms each, which leaves margin for timer coarseness.
        server.enqueue(MockResponse().setBody("hi").setHeadersDelay(40, MILLISECONDS).throttleBody(1, 40, MILLISECONDS))
        val call = newClient(center, delegate).newCall(req(server.link("api.test", "/p")))
        assertEquals("hi", call.execute().body()!!.string())

        // The delegate receives these four callbacks, in this order, with success true.
        assertEquals(listOf("socket", "stream", "request true", "response true"), extras)
        // The call is plain HTTP, so no TLS events appear between CONNECTION_START and
        // CONNECTION_END, yet tlsTimes below still holds one entry.
        assertEquals(listOf(CALL_START, DNS_START, DNS_END, CONNECTION_START, CONNECTION_END, CONNECTION_ACQUIRED,
            REQUEST_HEADER_START, REQUEST_HEADER_END, RESPONSE_HEADER_START, RESPONSE_HEADER_END,
            RESPONSE_BODY_START, RESPONSE_BODY_END, CONNECTION_RELEASED, CALL_END), events)
        val stat = CallExtensions.getCallStat(call)!!
        // The rule is HTTP_DNS because the address came from the answer() entry, not from the
        // system resolver.
        stat.commonStat.run { assertEquals(listOf(loop(1), listOf("HTTP_1_1"), RouteRuleEnum.HTTP_DNS), listOf(targetIp, protocols, rule)) }
        stat.httpStat.run {
            assertEquals(listOf(1, 1, 1, 1, 1), listOf(dnsTimes, connectTimes, tlsTimes, requestTimes, responseHeaderTimes).map { it.size })
            assertTrue(responseHeaderTimes[0] >= 30 && bodyTime >= 30)
        }
        // A successful call produces exactly one report, and that report has success=true.
        assertEquals(listOf(true), reports.map { "success=true" in "$it" })
    }

    @Test
    fun failedCallEndsFailedAndRedirectEndsNothing() {
        val client = newClient(center)
        // Starting and then shutting down the server leaves a known port with nothing listening,
        // so connecting to it is refused.
        val closed = MockWebServer().on(2).apply { shutdown() }
        val failed = client.newCall(req(closed.link(loop(2))))
        assertThrows(ConnectException::class.java) { failed.execute() }
        CallExtensions.getCallStat(failed)!!.commonStat.run {
            // The failed call is still ended: endTime is set, success is false, and the last error
            // begins with the exception class name.
            assertTrue(endTime > 0 && !success && errors.last().startsWith("java.net.ConnectException"))
        }

        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/b"))
        // The redirect is turned off for this request only, through the RequestParams tag.
        val moved = client.newCall(req(server.link(), RequestParams(followRedirects = TriState.FALSE)))
        moved.execute().close()
        CallExtensions.getCallStat(moved)!!.run {
            // An unfollowed 302 stores its code, but it neither ends the stat (endTime stays 0)
            // nor records a response-header time.
            assertEquals(listOf<Any>(302, 0L, 0), listOf(commonStat.code, commonStat.endTime, httpStat.responseHeaderTimes.size))
        }

        // a body cut off after a normal header end is not ended or timed a second time
        server.enqueue(MockResponse().setBody("hello").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val cut = client.newCall(req(server.link("api.test")))
        assertThrows(IOException::class.java) { cut.execute().body()!!.string() }
        // The body fails after the header has ended normally, so success stays true and the header
        // time is recorded only once.
        CallExtensions.getCallStat(cut)!!.run { assertEquals(listOf<Any>(true, 1), listOf(commonStat.success, httpStat.responseHeaderTimes.size)) }
        // Three reports, one per call, none with success=true, including the cut call whose stat
        // still says success.
        assertEquals(listOf(false, false, false), reports.map { "success=true" in "$it" })
    }
}
