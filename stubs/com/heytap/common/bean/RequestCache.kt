// Stand-in for the network stack's request cache tag: the key the request's outcomes are filed under.
package com.heytap.common.bean

class RequestCache(private val key: String?) {
    fun getKey(): String? = key
}
