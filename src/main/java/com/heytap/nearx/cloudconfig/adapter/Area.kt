package com.heytap.nearx.cloudconfig.adapter

/** The server area; its host comes from the system property `cloudconfig.host` (unset: no server). */
enum class Area {
    CN, EU, SA, SEA;

    /**
     * Every area gets the same host. It is read on each call and is empty when the property is
     * unset.
     */
    fun host(): String = System.getProperty("cloudconfig.host").orEmpty()
}
