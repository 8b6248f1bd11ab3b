// Stand-in for the network stack's URL parser that it registers as the IUrlParse service: java.net.URI.
package com.heytap.common.iinterface

import java.net.URI

object UrlParser : IUrlParse {
    override fun parse(url: String): URI? {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return null
        }
        if (uri.scheme == null || uri.host == null) return null
        if (uri.port != -1) return uri
        val port = when (uri.scheme.lowercase()) {
            "http" -> 80
            "https" -> 443
            else -> return null
        }
        return URI(uri.scheme, uri.userInfo, uri.host, port, uri.path, uri.query, uri.fragment)
    }
}
