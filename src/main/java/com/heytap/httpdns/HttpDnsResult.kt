package com.heytap.httpdns

/**
 * Outcome of one request made on a looked-up IP, as reported through DnsClient.reportRequestResult.
 */
class HttpDnsResult {
    var isFromCache: Boolean = false
    var success: Boolean = false
    var error: String = ""

    /** The lookup did its part: the request succeeded or failed without an error text. */
    fun dnsOK(): Boolean = success || error.isEmpty()

    /**
     * Only the request's own outcome counts here; unlike dnsOK, an empty error text does not make
     * this true.
     */
    fun transferOK(): Boolean = success

    /** 1 when the IP came from the cache, 0 when it was looked up for this request. */
    fun dnsCode(): Int? = if (isFromCache) 1 else 0
}
