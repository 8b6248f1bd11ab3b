// Stand-in for the client fork's URL: a wrapper over OkHttp's HttpUrl with the fork's call forms.
package com.heytap.nearx.okhttp3

class HttpUrl internal constructor(internal val delegate: okhttp3.HttpUrl) {
    fun host(): String = delegate.host
    fun port(): Int = delegate.port
    fun encodedPath(): String = delegate.encodedPath
    override fun toString(): String = delegate.toString()
}
