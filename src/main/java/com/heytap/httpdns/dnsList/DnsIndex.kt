package com.heytap.httpdns.dnsList

/**
 * What a lookup asks for: the host and the port the connection will use (80 when null).
 */
data class DnsIndex(val host: String, val port: Int?)
