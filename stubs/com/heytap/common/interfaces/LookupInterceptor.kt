// Stand-in for the network stack's DNS lookup interceptor: each one answers or hands on along HeyCenter's chain.
package com.heytap.common.interfaces

import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResponse

interface LookupInterceptor {
    fun intercept(chain: Chain): DnsResponse

    interface Chain {
        fun request(): DnsRequest
        fun proceed(request: DnsRequest): DnsResponse
    }
}
