// Stand-in for the network library's HTTP request: url, headers and timeouts (-1 keeps the default).
package com.heytap.nearx.net

class HttpRequest private constructor(
    private val url: String,
    private val headers: Map<String, String>,
    val connectTimeout: Int,
    val readTimeout: Int,
    val writeTimeout: Int
) {
    fun url(): String = url

    fun headers(): Map<String, String> = headers

    class Builder {
        private var url = ""
        private val headers = LinkedHashMap<String, String>()
        private var connectTimeout = -1
        private var readTimeout = -1
        private var writeTimeout = -1

        fun url(url: String) = apply { this.url = url }

        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        fun setTimeout(connect: Int, read: Int, write: Int) = apply {
            connectTimeout = connect
            readTimeout = read
            writeTimeout = write
        }

        fun build() = HttpRequest(url, headers.toMap(), connectTimeout, readTimeout, writeTimeout)
    }
}
