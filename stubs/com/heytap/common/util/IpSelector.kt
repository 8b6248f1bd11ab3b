// Stand-in for the network stack's IP ordering: weighted round-robin choice and the fallback order.
package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import java.util.concurrent.ConcurrentHashMap

/** Smooth weighted round-robin per host; a weight of 0 or less counts as 1. */
object IpSelector {
    private val current = ConcurrentHashMap<String, MutableMap<String, Int>>()

    fun select(list: List<IpInfo>): IpInfo? {
        if (list.isEmpty()) return null
        val weights = current.getOrPut(list[0].host) { HashMap() }
        synchronized(weights) {
            list.forEach { weights[it.ip] = (weights[it.ip] ?: 0) + weightOf(it) }
            val best = list.maxBy { weights[it.ip]!! }
            weights[best.ip] = weights[best.ip]!! - list.sumOf { weightOf(it) }
            return best
        }
    }

    private fun weightOf(ip: IpInfo) = if (ip.weight > 0) ip.weight else 1
}

/** Stable order: recently failed IPs last, then the higher weight first. */
fun sortIpList(list: MutableList<IpInfo>): List<IpInfo> =
    list.sortedWith(compareBy<IpInfo> { it.isFailedRecently() }.thenByDescending { it.weight })
