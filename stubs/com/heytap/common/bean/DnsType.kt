// Stand-in for the network stack's DNS type: how an IP was found; the value is what is stored and compared.
package com.heytap.common.bean

enum class DnsType(val value: Int) {
    TYPE_LOCAL(0),
    TYPE_HTTP(1),
    TYPE_HTTP_ALLNET(2);

    fun value(): Int = value
}
