// Stand-in for the network stack's request header hook: headers to add to a request for the URL.
package com.heytap.common.interfaces

interface RequestHeaderHandler {
    fun getHeaders(url: String): Map<String, String>
}
