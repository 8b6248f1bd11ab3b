// Stand-in for the network stack's response header hook.
package com.heytap.common.interfaces

interface ResponseHeaderInterceptor {
    fun onResponseHeader(url: String, headerGet: (String) -> String?)
}
