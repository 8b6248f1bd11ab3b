package com.heytap.httpdns.serverHost

object ServerConstants {
    /** System property holding the DNS server's base URL; unset means there is no server. */
    const val SERVER_URL_PROPERTY = "httpdns.server.url"

    fun presetUrl(): String? = System.getProperty(SERVER_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    object Api {
        fun dnUnitUrl(): String = "/v1/dnunit"
        fun allnetPath(): String = "/v1/allnet"
        fun whiteListPath(): String = "/v1/whitelist"
    }
}
