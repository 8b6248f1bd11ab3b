/*
 * A chain step that answers lookups before later interceptors run; the request's dnsType, which
 * WhiteListInterceptor sets to TYPE_HTTP for listed hosts, picks which source is asked.
 */
package com.heytap.httpdns.dnsunion

import com.heytap.common.Logger
import com.heytap.common.bean.DnsResponse
import com.heytap.common.bean.DnsType
import com.heytap.common.interfaces.LookupInterceptor
import com.heytap.common.util.isIpAddress
import com.heytap.httpdns.allnet.AllnetHttpDnsLogic
import com.heytap.httpdns.dnsList.DnsIndex

/**
 * Answers HTTP DNS hosts from [dnsUnionLogic] and, with all-network DNS on, other host names from
 * the all-network lookup. Anything without IPs goes on down the chain.
 */
class DnsUnionInterceptor(
    private val dnsUnionLogic: DnsUnionLogic,
    private val logger: Logger,
    private val allnetEnabled: Boolean
) : LookupInterceptor {
    /**
     * An HTTP-type request never reaches the all-network branch, even when HTTP DNS has no IPs; it
     * goes straight on down the chain.
     */
    override fun intercept(chain: LookupInterceptor.Chain): DnsResponse {
        val request = chain.request()
        if (request.dnsType == DnsType.TYPE_HTTP) {
            val (unit, ips) = dnsUnionLogic.lookupHost(DnsIndex(request.host, request.port))
            if (ips.isNotEmpty()) return DnsResponse(DnsType.TYPE_HTTP, ips, unit)
            logger.d(TAG, "no http dns ip for ${request.host}")
        } else if (allnetEnabled && !isIpAddress(request.host)) {
            // Literal IP hosts were excluded above, so only names are sent; a null or empty answer
            // falls through.
            val ips = AllnetHttpDnsLogic.lookup(request.host, request.url, false)
            if (!ips.isNullOrEmpty()) return DnsResponse(DnsType.TYPE_HTTP_ALLNET, ips)
        }
        return chain.proceed(request)
    }

    companion object {
        private const val TAG = "DnsUnionInterceptor"
    }
}
