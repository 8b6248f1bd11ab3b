// Stand-in for the client fork's per-call phase clock: each onX stamps the time in ms (0 = not yet).
package com.heytap.nearx.tap

class TimeStat {
    private var callStart = 0L
    private var callEnd = 0L
    private var dnsStart = 0L
    private var dnsEnd = 0L
    private var connectStart = 0L
    private var connectEnd = 0L
    private var tlsStart = 0L
    private var tlsEnd = 0L
    private var requestStart = 0L
    private var requestHeadersEnd = 0L
    private var requestBodyStart = 0L
    private var requestBodyEnd = 0L
    private var responseHeadersStart = 0L
    private var responseHeadersEnd = 0L
    private var responseBodyStart = 0L
    private var responseBodyEnd = 0L

    /** A monotonic clock, so wall clock changes cannot skew the spans. */
    private fun now(): Long = System.nanoTime() / 1_000_000

    fun onCallStart() { callStart = now() }
    fun onCallEnd() { callEnd = now() }
    fun onDnsStart() { dnsStart = now() }
    fun onDnsEnd() { dnsEnd = now() }
    fun onConnectStart() { connectStart = now() }
    fun onConnectEnd() { connectEnd = now() }
    fun onConnectFailed() { connectEnd = now() }
    fun onSecureConnectStart() { tlsStart = now() }
    fun onSecureConnectEnd() { tlsEnd = now() }
    fun onRequestHeadersStart() { requestStart = now() }
    fun onRequestHeadersEnd() { requestHeadersEnd = now() }
    fun onRequestBodyStart() { requestBodyStart = now() }
    fun onRequestBodyEnd() { requestBodyEnd = now() }
    fun onResponseHeadersStart() { responseHeadersStart = now() }
    fun onResponseHeadersEnd() { responseHeadersEnd = now() }
    fun onResponseBodyStart() { responseBodyStart = now() }
    fun onResponseBodyEnd() { responseBodyEnd = now() }

    fun dnsStartTime(): Long = dnsStart
    fun dnsEndTime(): Long = dnsEnd
    fun connectStartTime(): Long = connectStart
    fun connectEndTime(): Long = connectEnd
    fun tlsStartTime(): Long = tlsStart
    fun tlsEndTime(): Long = tlsEnd
    fun requestStartTime(): Long = requestStart
    fun responseHeadersStartTime(): Long = responseHeadersStart
    fun responseHeadersEndTime(): Long = responseHeadersEnd
    fun responseBodyStartTime(): Long = responseBodyStart
    fun responseBodyEndTime(): Long = responseBodyEnd
}
