// Stand-in for the network stack's route rule: which kind of DNS gave the connected IP.
package com.heytap.common.bean

enum class RouteRuleEnum(val type: Int) {
    LOCAL_DNS(DnsType.TYPE_LOCAL.value),
    HTTP_DNS(DnsType.TYPE_HTTP.value),
    ALLNET_DNS(DnsType.TYPE_HTTP_ALLNET.value),
    UNKNOWN(-1);

    companion object {
        /** Maps a DnsType value to its rule; any other value is UNKNOWN. */
        fun convertInt(type: Int): RouteRuleEnum = values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}
