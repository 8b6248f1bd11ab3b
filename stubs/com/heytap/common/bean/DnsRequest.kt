// Stand-in for the network stack's DNS lookup request, handed along the HeyCenter lookup chain.
package com.heytap.common.bean

class DnsRequest(val host: String, val port: Int?, val url: String) {
    /** Set by an interceptor to the kind of lookup the host should get. */
    var dnsType: DnsType = DnsType.TYPE_LOCAL
}
