package com.heytap.httpdns.env

/**
 * HTTP DNS settings. aug is the app's group tag sent to the DNS server ("" for none).
 */
class HttpDnsConfig(
    val enabled: Boolean = false,
    val unitSetEnabled: Boolean = false,
    val region: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val aug: String = "",
    private val innerWhiteList: List<String> = emptyList()
) {
    /** The white list built into the app, kept beside the one from the server. */
    fun getWhiteDomainList(): List<String> = innerWhiteList
}
