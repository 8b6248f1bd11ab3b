/*
 * Fans DNS change callbacks out to registered listeners held by weak references, so registering
 * does not keep a listener alive and cleared references are skipped. The copy-on-write list lets
 * listeners be added while a dispatch is iterating.
 */
package com.heytap.httpdns

import com.heytap.common.interfaces.DnsListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal object ListenerDispatcher : DnsListener {
    private val listeners = CopyOnWriteArrayList<WeakReference<DnsListener>>()

    fun addListener(listener: DnsListener) {
        listeners.add(WeakReference(listener))
    }

    override fun onHostIpsChanged(host: String, ips: List<String>) {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().get()?.onHostIpsChanged(host, ips)
        }
    }

    override fun onHostsChanged(hosts: List<String>) {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().get()?.onHostsChanged(hosts)
        }
    }
}
