/*
 * Builds supportUrl once from a fixed prefix, brandCode6 decoded as UTF-8, and a fixed suffix.
 */
package com.heytap.taphttp.endpoint

object SupportEndpoint {
    val supportUrl: String = StringBuilder().apply {
        append("https://help.app.")
        append(decodeUtf8(BrandCodes.brandCode6))
        append("site.example")
    }.toString()
}
