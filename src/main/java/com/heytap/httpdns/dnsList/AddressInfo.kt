package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cached addresses of one host for one DNS type and carrier. Only host, dnsType and carrier are
 * stored in its table; the IPs live in the IpInfo table.
 */
class AddressInfo(val host: String = "", val dnsType: Int = 0, val carrier: String = "") {
    /**
     * Copy-on-write, so readers can iterate while another thread changes the list; every write
     * copies the whole list.
     */
    val ipList: MutableList<IpInfo> = CopyOnWriteArrayList()
    var latelyIp: IpInfo? = null

    /**
     * False for an empty list. An IP counts only when it is neither expired nor failed recently.
     */
    fun isAddressAvailable(): Boolean = ipList.any { !it.isExpire && !it.isFailedRecently() }

    override fun toString(): String = "AddressInfo(host=$host, dnsType=$dnsType, carrier=$carrier, ipList=$ipList)"
}
