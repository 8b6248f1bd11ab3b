// Stand-in for the network stack's DNS client hooks (connect and request results, host type).
package com.heytap.common.interfaces

interface DnsClient {
    fun clearHost(host: String)
    fun checkHostType(host: String): Int
    fun markConnectResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String)
    /** [dnsType] is the value of the DnsType that gave [ip]. */
    fun reportRequestResult(url: String, ip: String, dnsType: Int, success: Boolean, isFromCache: Boolean, error: String)
}
