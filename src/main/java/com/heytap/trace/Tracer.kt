/*
 * Tracing contract: traceRequest wraps processChain and returns its response, saveSegment stores a
 * finished segment and may throw, and getSamplingRatio feeds segment creation.
 */
package com.heytap.trace

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse

interface Tracer {
    fun traceRequest(request: NetRequest, method: String, processChain: (NetRequest) -> NetResponse): NetResponse
    @Throws(Exception::class)
    fun saveSegment(segment: TraceSegment)
    fun getSamplingRatio(): Int
}
