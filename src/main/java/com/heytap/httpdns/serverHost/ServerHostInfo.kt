package com.heytap.httpdns.serverHost

/**
 * A DNS server base URL learned for the preset server [presetHost], for one carrier.
 */
class ServerHostInfo(val presetHost: String = "", val url: String = "", var carrier: String = "") {
    /**
     * carrier is matched against the device's carrier by ServerHostManager.
     */
    override fun toString(): String = "ServerHostInfo(presetHost=$presetHost, url=$url, carrier=$carrier)"
}
