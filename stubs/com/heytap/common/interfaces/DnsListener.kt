// Stand-in for the network stack's DNS change listener.
package com.heytap.common.interfaces

interface DnsListener {
    fun onHostIpsChanged(host: String, ips: List<String>)
    fun onHostsChanged(hosts: List<String>)
}
