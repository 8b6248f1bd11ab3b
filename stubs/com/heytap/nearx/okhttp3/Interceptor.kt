// Stand-in for the client fork's interceptor and chain, run on OkHttp's application chain.
package com.heytap.nearx.okhttp3

import java.io.IOException

fun interface Interceptor {
    @Throws(IOException::class)
    fun intercept(chain: Chain): Response

    interface Chain {
        fun request(): Request
        @Throws(IOException::class)
        fun proceed(request: Request): Response
    }
}

/** The fork's chain over OkHttp's; [request] is the attempt's request. */
internal class ChainAdapter(
    private val real: okhttp3.Interceptor.Chain,
    private val request: Request = Request(real.request())
) : Interceptor.Chain {
    override fun request(): Request = request
    override fun proceed(request: Request): Response = Response(real.proceed(request.delegate))
}
