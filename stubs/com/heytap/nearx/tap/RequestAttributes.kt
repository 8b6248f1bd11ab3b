// Stand-in for the client fork's request attributes: one holder per request, kept across newBuilder copies and retries.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request

/** Carried as a tag of the request, so copies share it. */
internal class Attributes {
    @Volatile var specialCall = false
    @Volatile var connectAttemptCount = 0
    @Volatile var retrying = false
    @Volatile var networkType = 0
    @Volatile var targetIp: String? = null
    @Volatile var responseCode = 0
}

internal val Request.attributes: Attributes?
    get() = tag(Attributes::class.java)

object RequestAttributes {
    /** Special calls get the header handlers' headers. */
    fun setSpecialCall(request: Request, special: Boolean) { request.attributes?.specialCall = special }
    fun isSpecialCall(request: Request): Boolean = request.attributes?.specialCall == true
    fun getConnectAttemptCount(request: Request): Int = request.attributes?.connectAttemptCount ?: 0
    fun setConnectAttemptCount(request: Request, count: Int) { request.attributes?.connectAttemptCount = count }
    fun markRetrying(request: Request) { request.attributes?.retrying = true }
}
