/*
 * Checks TraceHandler. When the first SettingsStore argument is 100, it adds trace headers to the
 * request and writes one segment per request, on success or failure, and rethrows the failure
 * itself. When that argument is 0, the request passes through untouched. savedSegments reads
 * TraceWriter's log lines from Robolectric's ShadowLog and parses each key=value or key='value'
 * pair, with the value ending at a quote, comma or closing brace.
 */
package com.heytap.trace

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetAddress

/** The segments TraceWriter has written, each as its fields. */
internal fun savedSegments() = ShadowLog.getLogsForTag(TraceWriter.TAG).map { log ->
    Regex("(\\w+)='?([^',}]*)").findAll(log.msg).associate { it.groupValues[1] to it.groupValues[2] }
}

@RunWith(RobolectricTestRunner::class)
class TraceHandlerTest {
    private val ip = InetAddress.getLoopbackAddress().hostAddress!!

    @Test
    fun sampledRequestsGetHeadersAndSaveOneSegmentEach() {
        val handler = TraceHandler(SettingsStore(100, "app.pkg", "1.0"))
        val start = System.currentTimeMillis()
        val response = NetResponse(200, mapOf("targetIp" to ip))
        val request = NetRequest("http://$ip/x", mutableMapOf("Host" to "api.example"))
        // traceRequest returns the exact response object that the block produced.
        assertSame(response, handler.traceRequest(request, "GET") { response })
        val ok = savedSegments().single()
        // The traceId and level headers put on the request are the ones saved in the segment.
        assertEquals(ok["traceId"] to ok["level"], request.headers()["traceId"] to request.headers()["level"])
        // methodName uses the Host header in place of the IP in the URL. serverIp comes from the
        // response's targetIp entry.
        assertEquals(listOf("GET http://api.example/x", ip, "200", "app.pkg"), listOf(ok["methodName"], ok["serverIp"], ok["status"], ok["appPackage"]))
        assertTrue(ok["endTime"]!!.toLong() >= start)

        val down = IOException("down")
        val thrown = runCatching { handler.traceRequest(NetRequest("http://api.example/y"), "POST") { throw down } }
        // The block's exception comes out as the same instance, after the segment has been saved.
        assertSame(down, thrown.exceptionOrNull())
        val failed = savedSegments().last()
        // A failed request saves status "error" and the exception's toString as errorMsg.
        assertEquals(listOf("error", down.toString()), listOf(failed["status"], failed["errorMsg"]))
        assertTrue(failed["endTime"]!!.toLong() >= start)

        val plain = NetRequest("http://api.example/z")
        assertSame(response, TraceHandler(SettingsStore(0, "app.pkg", "1.0")).traceRequest(plain, "GET") { response })
        assertTrue(plain.headers().isEmpty())
        // The request gets no headers and no new segment, so the count stays at two.
        assertEquals(2, savedSegments().size)
    }
}
