// Stand-in for the network library's traced response: its code and named attributes (e.g. "targetIp").
package com.heytap.nearx.net

class NetResponse(private val code: Int, private val attributes: Map<String, Any?> = emptyMap()) {
    fun code(): Int = code

    fun attribute(key: String): Any? = attributes[key]
}
