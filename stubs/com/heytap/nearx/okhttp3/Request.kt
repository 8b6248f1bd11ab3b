// Stand-in for the client fork's request: a wrapper over OkHttp's Request; tags, including the attribute holder, travel with copies.
package com.heytap.nearx.okhttp3

import com.heytap.nearx.tap.Attributes
import com.heytap.nearx.tap.attributes

class Request internal constructor(internal val delegate: okhttp3.Request) {
    val url: HttpUrl
        get() = HttpUrl(delegate.url)

    fun url(): HttpUrl = url
    fun headers(): Headers = delegate.headers
    fun header(name: String): String? = delegate.header(name)
    fun <T> tag(type: Class<out T>): T? = delegate.tag(type)
    fun networkType(): Int = attributes?.networkType ?: 0
    fun newBuilder(): Builder = Builder(delegate.newBuilder())

    class Builder internal constructor(private val real: okhttp3.Request.Builder) {
        constructor() : this(okhttp3.Request.Builder())

        fun url(url: String): Builder = apply { real.url(url) }
        fun header(name: String, value: String): Builder = apply { real.header(name, value) }
        fun removeHeader(name: String): Builder = apply { real.removeHeader(name) }
        fun <T> tag(type: Class<in T>, tag: T?): Builder = apply { real.tag(type, tag) }

        /** Every request gets an attribute holder; copies keep the one they were made from. */
        fun build(): Request {
            if (real.build().tag(Attributes::class.java) == null) real.tag(Attributes::class.java, Attributes())
            return Request(real.build())
        }
    }
}
