package com.heytap.httpdns.domainUnit

/**
 * A host's unit set for one aug. ttl is the absolute expiry in ms; 0 means it does not expire.
 */
data class DomainUnitEntity(
    val dnUnitSet: String = "",
    val ttl: Long = 0,
    val host: String = "",
    val aug: String? = "",
    val adg: String? = ""
)
