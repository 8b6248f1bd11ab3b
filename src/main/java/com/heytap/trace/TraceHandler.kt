/*
 * Traces a request when TraceHelper.createSegment returns a segment for its URL, method and Host
 * header at the configured sampling ratio; otherwise the request just runs through processChain. A
 * traced request gets traceId and level headers. After the call, its server IP, end time and
 * status code are copied into the segment. On an IOException or RuntimeException, the status
 * becomes "error" with the exception text before rethrowing. Either way, the segment is handed to
 * TraceWriter in the finally block.
 */
package com.heytap.trace

import com.heytap.common.util.currentTimeMillis
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import java.io.IOException

class TraceHandler(val settingsStore: SettingsStore) : Tracer {
    private val writer: TraceWriter = TraceWriter(settingsStore)
    override fun traceRequest(request: NetRequest, method: String, processChain: (NetRequest) -> NetResponse): NetResponse {
        val key: String = TraceHelper.buildKey(request.url(), method, request.headers()["Host"])
        val segment: TraceSegment? = TraceHelper.createSegment(key, getSamplingRatio())
        var response: NetResponse? = null
        if (null != segment) {
            try {
                request.headers()["traceId"] = segment.traceId ?: ""
                request.headers()["level"] = segment.level ?: ""
                response = processChain(request)
                segment.serverIp = response.attribute("targetIp") as String? ?: ""
                segment.endTime = currentTimeMillis()
                segment.status = response.code().toString()
            } catch (e: IOException) {
                segment.endTime = currentTimeMillis()
                segment.status = "error"
                segment.errorMsg = e.toString()
                throw e
            } catch (e: RuntimeException) {
                segment.endTime = currentTimeMillis()
                segment.status = "error"
                segment.errorMsg = e.toString()
                throw e
            } finally {
                try {
                    // Write failures are swallowed so they cannot replace the call's result or its
                    // original exception.
                    saveSegment(segment)
                } catch (ignored: Throwable) {
                }
            }
            // Only reached when the try block completed, so response has been assigned.
            return response!!
        }
        return processChain(request)
    }

    override fun saveSegment(segment: TraceSegment) {
        writer.write(segment)
    }

    override fun getSamplingRatio(): Int {
        return settingsStore.samplingRatio
    }
}
