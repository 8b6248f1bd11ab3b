package com.heytap.taphttp.endpoint

import java.nio.charset.Charset

/**
 * Same as decodeUtf8: the bytes are always read as UTF-8, never with the platform default charset.
 */
internal fun decodeBytes(data: ByteArray): String {
    return decodeUtf8(data)
}

/**
 * Always decodes as UTF-8, whatever the platform default charset is.
 */
internal fun decodeUtf8(data: ByteArray): String {
    return String(data, Charset.forName("utf-8"))
}

/**
 * Returns a single-element list.
 */
internal fun getApiEndpoints(): List<String> {
    return listOf(ApiEndpoint.apiUrl)
}

// The region is not used: every region gets the same endpoint.
internal fun getApiEndpointFor(region: String): String {
    return ApiEndpoint.apiUrl
}
