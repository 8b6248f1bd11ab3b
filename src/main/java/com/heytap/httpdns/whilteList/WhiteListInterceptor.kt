package com.heytap.httpdns.whilteList

import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.common.bean.DnsType
import com.heytap.common.interfaces.LookupInterceptor

/**
 * Marks white-listed hosts for HTTP DNS, unless [forceLocalDns] leaves the host to local DNS, then hands the lookup on.
 */
class WhiteListInterceptor(
    private val whiteList: WhiteListManager,
    private val logger: Logger,
    private val forceLocalDns: (String) -> Boolean
) : LookupInterceptor {
    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        // forceLocalDns wins over the white list. WhiteListManager matches the host
        // case-insensitively.
        if (whiteList.isWhiteListed(request.host) && !forceLocalDns(request.host)) {
            logger.d("WhiteListInterceptor", "${request.host} is white-listed")
            // This only sets the type; the lookup itself happens further down the chain.
            request.dnsType = DnsType.TYPE_HTTP
        }
        return chain.proceed(request)
    }
}
