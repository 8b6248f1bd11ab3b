// Stand-in for the network library's traced request: its url and its (writable) headers.
package com.heytap.nearx.net

class NetRequest(private val url: String, private val headers: MutableMap<String, String> = LinkedHashMap()) {
    fun url(): String = url

    fun headers(): MutableMap<String, String> = headers
}
