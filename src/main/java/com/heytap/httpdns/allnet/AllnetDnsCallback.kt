package com.heytap.httpdns.allnet

import android.content.Context

/**
 * Receives the result of a request made on an all-network IP.
 */
interface AllnetDnsCallback {
    /**
     * dnsOk and transferOk are separate, so a lookup can count as OK while the transfer failed.
     */
    fun onResult(context: Context, url: String, ip: String, dnsOk: Boolean, transferOk: Boolean, dnsCode: Int)
}
