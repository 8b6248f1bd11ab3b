package com.heytap.trace

import com.heytap.common.util.currentTimeMillis
import com.heytap.common.util.isIpAddress
import java.net.URI
import java.util.UUID
import kotlin.random.Random

object TraceHelper {
    /** Method and URL; when the URL names an IP, the Host header stands in for it. */
    fun buildKey(url: String, method: String, host: String?): String {
        // A URL that does not parse gives null here rather than throwing, and the URL is then kept
        // unchanged.
        val urlHost = runCatching { URI(url).host }.getOrNull()
        // Brackets are trimmed so that an IPv6 literal host is also seen as an IP.
        val key = if (host != null && urlHost != null && isIpAddress(urlHost.trim('[', ']'))) url.replaceFirst(urlHost, host) else url
        return "$method $key"
    }

    /** A new root segment, or null when this request is not sampled. */
    fun createSegment(key: String, samplingRatio: Int): TraceSegment? {
        // nextInt(100) gives 0..99, so a ratio of 30 traces about 30 in 100 requests, and 100 or
        // more traces every request.
        if (samplingRatio <= 0 || Random.nextInt(100) >= samplingRatio) return null
        return TraceSegment().apply {
            // 32 hex characters, without dashes.
            traceId = UUID.randomUUID().toString().replace("-", "")
            level = "0"
            methodName = key
            startTime = currentTimeMillis()
        }
    }
}
