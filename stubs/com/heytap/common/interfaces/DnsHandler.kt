// Stand-in for the network stack's DNS component that the retry hooks ask.
package com.heytap.common.interfaces

interface DnsHandler {
    /** Forces a new HTTP DNS lookup of [host]. */
    fun refresh(host: String)

    /** The most connect retries the host may use, or null when not known. */
    fun getDnsRetryCount(host: String): Int?
}
