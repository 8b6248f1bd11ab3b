/*
 * Environment and region; WhiteListManager sends region with each fetch.
 */
package com.heytap.httpdns.env

enum class EnvironmentType {
    RELEASE
}

class DnsEnvironment(val env: EnvironmentType, val region: String)
