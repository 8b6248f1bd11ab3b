/*
 * Holds the enable flag, region, app credentials and optional callback for all-network DNS.
 */
package com.heytap.httpdns.allnet

data class AllnetDnsConfig(
    val enable: Boolean,
    val region: String,
    val appId: String = "",
    val appSecret: String = "",
    val extDnsCallback: AllnetDnsCallback? = null
)
