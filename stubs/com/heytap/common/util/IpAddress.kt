// Stand-in for the network stack's IP literal helpers: text checks and byte forms, never a DNS lookup.
package com.heytap.common.util

private val HEX_GROUP = Regex("[0-9a-fA-F]{1,4}")

internal fun parseIpv4(s: String): ByteArray? {
    val parts = s.split('.')
    if (parts.size != 4) return null
    return ByteArray(4) { i ->
        val p = parts[i]
        if (p.isEmpty() || p.length > 3 || !p.all { it in '0'..'9' }) return null
        val v = p.toInt()
        if (v > 255) return null
        v.toByte()
    }
}

internal fun parseIpv6(s: String): ByteArray? {
    val halves = s.split("::")
    if (!s.contains(':') || halves.size > 2) return null
    fun groups(part: String, last: Boolean): List<Int>? {
        if (part.isEmpty()) return emptyList()
        val items = part.split(':')
        val out = ArrayList<Int>()
        items.forEachIndexed { i, g ->
            if (last && i == items.lastIndex && g.contains('.')) {
                val v4 = parseIpv4(g) ?: return null
                out += (v4[0].toInt() and 0xff shl 8) or (v4[1].toInt() and 0xff)
                out += (v4[2].toInt() and 0xff shl 8) or (v4[3].toInt() and 0xff)
            } else {
                if (!HEX_GROUP.matches(g)) return null
                out += g.toInt(16)
            }
        }
        return out
    }
    val head = groups(halves[0], halves.size == 1) ?: return null
    val tail = if (halves.size == 2) groups(halves[1], true) ?: return null else emptyList()
    val missing = 8 - head.size - tail.size
    if (if (halves.size == 2) missing < 1 else missing != 0) return null
    val all = head + List(if (halves.size == 2) missing else 0) { 0 } + tail
    return ByteArray(16) { i -> (all[i / 2] shr (if (i % 2 == 0) 8 else 0)).toByte() }
}

fun isIpv4(s: String): Boolean = parseIpv4(s) != null

fun isIpv6(s: String): Boolean = parseIpv6(s) != null

fun isIpAddress(s: String): Boolean = isIpv4(s) || isIpv6(s)

fun ipv4ToBytes(s: String): ByteArray = parseIpv4(s) ?: throw IllegalArgumentException("not an IPv4 literal: $s")

object HostTool {
    fun isIp(s: String): Boolean = isIpAddress(s)
    fun isIpv4(s: String): Boolean = com.heytap.common.util.isIpv4(s)
    fun isIpv6(s: String): Boolean = com.heytap.common.util.isIpv6(s)
    fun toIpv6Array(s: String): ByteArray = parseIpv6(s) ?: throw IllegalArgumentException("not an IPv6 literal: $s")
}

object IpUtils {
    fun isIp(s: String): Boolean = isIpAddress(s)
    fun isIpv4(s: String): Boolean = com.heytap.common.util.isIpv4(s)
    fun isIpv6(s: String): Boolean = com.heytap.common.util.isIpv6(s)
    fun ipToBytes(ip: String): ByteArray = ipv4ToBytes(ip)
}
