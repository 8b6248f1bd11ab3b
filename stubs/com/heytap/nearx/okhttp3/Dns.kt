// Stand-in for the client fork's DNS step: asks HeyCenter's lookup chain (HTTP DNS first), or the system without one.
package com.heytap.nearx.okhttp3

import com.heytap.common.util.IpUtils
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

internal class DnsAdapter(private val center: HeyCenter?) : okhttp3.Dns {
    /** The attempt running on this thread: its URL, and the IPs a 399 retry must use. */
    private val attempt = ThreadLocal<Pair<okhttp3.HttpUrl, List<InetAddress>?>>()

    /** The DnsType value of the lookup that last gave each IP. */
    private val types = ConcurrentHashMap<String, Int>()

    fun typeOf(address: InetAddress?): Int? = address?.hostAddress?.let { types[it] }

    fun <T> attempt(url: okhttp3.HttpUrl, ips: List<InetAddress>?, block: () -> T): T {
        attempt.set(url to ips)
        try {
            return block()
        } finally {
            attempt.remove()
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val (url, ips) = attempt.get() ?: (null to null)
        if (ips != null) return ips
        if (center == null) return okhttp3.Dns.SYSTEM.lookup(hostname)
        val answer = center.lookup(hostname, url?.port, url?.toString() ?: hostname)
        val found = answer.ipList.flatMap { info ->
            val list = info.inetAddressList ?: listOfNotNull(info.inetAddress)
            val all = list.ifEmpty { if (IpUtils.isIp(info.ip)) listOf(InetAddress.getByName(info.ip)) else emptyList() }
            all.onEach { types[it.hostAddress!!] = info.dnsType }
        }.distinct()
        if (found.isEmpty()) throw UnknownHostException(hostname)
        return found
    }
}
