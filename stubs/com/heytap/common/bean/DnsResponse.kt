// Stand-in for the network stack's DNS lookup answer: who answered, the IPs in order, and the host's unit set.
package com.heytap.common.bean

import okhttp3.httpdns.IpInfo

class DnsResponse(val dnsType: DnsType, val ipList: List<IpInfo>, val dnUnitSet: String? = null)
