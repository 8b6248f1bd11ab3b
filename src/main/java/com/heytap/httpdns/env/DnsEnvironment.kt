package com.heytap.httpdns.env

enum class EnvironmentType {
    RELEASE
}

class DnsEnvironment(val env: EnvironmentType, val region: String) {

    /** Gray (trial) mode comes from the system property [GRAY_PROPERTY]; off unless set to true. */
    fun isGray(): Boolean = java.lang.Boolean.getBoolean(GRAY_PROPERTY)

    companion object {
        const val GRAY_PROPERTY = "httpdns.gray"
    }
}
