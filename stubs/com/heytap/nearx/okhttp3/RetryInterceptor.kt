// Stand-in for the client fork's retry and follow-up step: runs RetryStub's hooks around each attempt.
package com.heytap.nearx.okhttp3

import com.heytap.common.bean.RequestParams
import com.heytap.nearx.tap.CallExtensions
import com.heytap.nearx.tap.StreamAllocation
import com.heytap.okhttp.interceptor.RetryStub
import java.io.IOException
import java.net.ProtocolException

internal class RetryInterceptor(private val client: OkHttpClient) : okhttp3.Interceptor {
    override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
        val call = chain.request().tag(Call::class.java)!!
        val state = CallExtensions.state(call)
        var request = Request(chain.request())
        var followUps = 0
        while (true) {
            val address = Address(request.url, request.networkType())
            val allocation = StreamAllocation(address, client.connectionPool())
            val selection = RetryStub.buildRetryRouteSelection(request, null, state?.route)
            if (selection != null) client.connectionPool().evict(address)
            val ips = selection?.all?.mapNotNull { it.socketAddress().address }
            val response = try {
                Response(client.dns.attempt(request.delegate.url, ips) { chain.proceed(request.delegate) })
            } catch (e: IOException) {
                allocation.connection = state?.connection
                RetryStub.evictOnFailure(e, client, allocation)
                if (RetryStub.shouldRetryOnConnectionFailure(request, client) &&
                    RetryStub.shouldRetryOnConnectError(client.heyCenter, ChainAdapter(chain, request), e)
                ) continue
                throw e
            }
            allocation.connection = state?.connection
            RetryStub.evictOnServerError(response, client, address)
            val followUp = RetryStub.BuildRetryRequest(client.heyCenter, allocation, state?.route, response)
                ?: redirect(request, response)
                ?: return response.delegate
            followUp.tag(RequestParams::class.java)?.setErrorCode(if (response.code == 399) 399 else null)
            response.close()
            if (++followUps > MAX_FOLLOW_UPS) throw ProtocolException("Too many follow-up requests: $followUps")
            request = followUp
        }
    }

    /** A 3xx with a Location is followed when the request (else the client) allows it; a scheme change also needs the SSL setting. */
    private fun redirect(request: Request, response: Response): Request? {
        if (response.code !in REDIRECTS) return null
        val url = response.header("Location")?.let { request.delegate.url.resolve(it) } ?: return null
        if (!RetryStub.shouldFollowRedirects(request, client)) return null
        if (url.scheme != request.delegate.url.scheme && !RetryStub.shouldFollowRedirectsOrDefault(request, client)) return null
        val builder = request.delegate.newBuilder().url(url)
        // Any other 3xx turns the request into a bodiless GET here, HEAD included, while OkHttp's
        // own follow-up step leaves GET and HEAD requests as they are.
        if (response.code != 307 && response.code != 308) builder.get()
        // Authorization is dropped here only when the host changes, while OkHttp also drops it
        // when the scheme or port changes.
        if (url.host != request.delegate.url.host) builder.removeHeader("Authorization")
        return Request(builder.build())
    }

    companion object {
        private const val MAX_FOLLOW_UPS = 20
        private val REDIRECTS = setOf(300, 301, 302, 303, 307, 308)
    }
}
