// Stand-in for the network stack's IP literal check service.
package com.heytap.common.interfaces

interface IpAddressVerifier {
    fun verifyAsIpAddress(host: String): Boolean
}
