// Stand-in for the client fork's address: where a connection goes (scheme, host, port) and on which network.
package com.heytap.nearx.okhttp3

class Address internal constructor(private val url: HttpUrl, val network: Int) {
    fun url(): HttpUrl = url

    internal fun matches(other: okhttp3.HttpUrl): Boolean =
        url.delegate.scheme == other.scheme && url.delegate.host == other.host && url.delegate.port == other.port

    override fun equals(other: Any?): Boolean = other is Address && other.network == network && matches(other.url.delegate)

    override fun hashCode(): Int = listOf(url.delegate.scheme, url.delegate.host, url.delegate.port, network).hashCode()
}
