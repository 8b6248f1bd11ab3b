/*
 * Runs a DnsServerRequest as an HTTP GET against each base URL in turn and returns the first
 * result the request's checker accepts. get routes fetch through the tracer when one exists and
 * hands the response back through a captured variable. An I/O error is logged and becomes a null
 * response for the parser, not an exception.
 */
package com.heytap.httpdns.serverHost

import com.heytap.common.Logger
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import com.heytap.trace.Tracer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends DNS server requests, traced through [tracer] when there is one.
 */
class ServerHostContext(
    env: DnsEnvironment,
    private val logger: Logger,
    private val tracer: Tracer?,
    private val serverHost: DnsServerHost
) {

    /** The first parsed result that passes the checker, or null (at once when there is no server). */
    fun <T> sendRequest(request: DnsServerRequest<T>): T? {
        val urls = serverHost.urls().let { if (request.tryAllHosts) it else it.take(1) }
        // Keys and values are URL-encoded as UTF-8 in insertion order, e.g. appId "a b" becomes
        // appId=a+b.
        val query = request.params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        for (base in urls) {
            val url = "$base${request.path}?$query"
            val response = try {
                get(url)
            } catch (e: IOException) {
                logger.warn(TAG, "request failed: $url", e)
                null
            }
            // A missing parser or a null result moves on to the next URL without asking the
            // checker.
            val result = request.parser?.invoke(response) ?: continue
            if (request.checker(result)) return result
        }
        return null
    }

    private fun get(url: String): ServerResponse {
        var response: ServerResponse? = null
        val process = { req: NetRequest ->
            val r = fetch(req)
            response = r
            NetResponse(r.code, mapOf("targetIp" to URL(req.url()).host))
        }
        val request = NetRequest(url)
        if (tracer != null) tracer.traceRequest(request, "GET", process) else process(request)
        return response!!
    }

    private fun fetch(request: NetRequest): ServerResponse {
        val conn = URL(request.url()).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            request.headers().forEach { (k, v) -> conn.setRequestProperty(k, v) }
            val code = conn.responseCode
            // A non-2xx body comes from errorStream, which can be null, so the body is null then.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return ServerResponse(code, body, conn.responseMessage)
        } finally {
            // Runs even when responseCode throws; the IOException still reaches sendRequest.
            conn.disconnect()
        }
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TAG = "ServerHostContext"
        private const val CONNECT_TIMEOUT_MS = 3000
        private const val READ_TIMEOUT_MS = 5000
    }
}
