/*
 * Builds apiUrl once from a fixed prefix, brandCode5 decoded as UTF-8, and a fixed suffix.
 */
package com.heytap.taphttp.endpoint

object ApiEndpoint {
    val apiUrl: String = StringBuilder().apply {
        append("http://gateway.app")
        append(decodeUtf8(BrandCodes.brandCode5))
        append(".example")
    }.toString()
}
