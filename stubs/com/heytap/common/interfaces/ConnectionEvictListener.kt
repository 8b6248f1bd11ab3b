// Stand-in for the network stack's connection eviction listener, fed by the DNS change signal.
package com.heytap.common.interfaces

interface ConnectionEvictListener : DnsListener {
    fun evictHost(host: String, ips: List<String>)
    fun evictHosts(hosts: MutableList<String>)

    override fun onHostIpsChanged(host: String, ips: List<String>) = evictHost(host, ips)
    override fun onHostsChanged(hosts: List<String>) = evictHosts(hosts.toMutableList())
}
