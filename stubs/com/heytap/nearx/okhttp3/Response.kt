// Stand-in for the client fork's response: a wrapper over OkHttp's Response.
package com.heytap.nearx.okhttp3

import java.io.Closeable

class Response internal constructor(internal val delegate: okhttp3.Response) : Closeable {
    val code: Int
        get() = delegate.code

    fun code(): Int = delegate.code
    fun header(name: String): String? = delegate.header(name)
    fun headers(): Headers = delegate.headers
    fun request(): Request = Request(delegate.request)
    fun body(): okhttp3.ResponseBody? = delegate.body
    override fun close() = delegate.close()
}
