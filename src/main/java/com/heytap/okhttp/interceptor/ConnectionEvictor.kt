/*
 * Registers itself with ListenerDispatcher as soon as it is built, so eviction notices reach it
 * from then on; each host named in a notice has its pooled connections dropped from this client's
 * connection pool, matched by host name.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.interfaces.ConnectionEvictListener
import com.heytap.httpdns.ListenerDispatcher
import com.heytap.nearx.okhttp3.OkHttpClient

internal class ConnectionEvictor(private val client: OkHttpClient) : ConnectionEvictListener {

    init {
        ListenerDispatcher.addListener(this)
    }

    override fun evictHost(host: String, ips: List<String>) {
        client.connectionPool().evictByHost(host)
    }


    override fun evictHosts(hosts: MutableList<String>) {
        hosts.forEach {
            client.connectionPool().evictByHost(it)
        }
    }

}
