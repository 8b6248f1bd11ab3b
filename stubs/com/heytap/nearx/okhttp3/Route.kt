// Stand-in for the client fork's route: address, proxy, socket address, and the kind of DNS that gave the IP.
package com.heytap.nearx.okhttp3

import java.net.InetSocketAddress
import java.net.Proxy

class Route(private val address: Address, private val proxy: Proxy, private val inetSocketAddress: InetSocketAddress) {
    /** The DnsType value of the lookup that gave the IP; null when not known. */
    var dnsType: Int? = null

    fun address(): Address = address
    fun proxy(): Proxy = proxy
    fun socketAddress(): InetSocketAddress = inetSocketAddress
}
