/*
 * Holds byte arrays that are turned into text with decodeUtf8. brandCode5 becomes part of
 * ApiEndpoint.apiUrl and brandCode6 part of SupportEndpoint.supportUrl.
 */
package com.heytap.taphttp.endpoint

object BrandCodes {
    val brandCode1 = byteArrayOf(67, 111, 108, 111, 114, 79, 83)
    val brandCode2 = byteArrayOf(79, 80, 80, 79)
    val brandCode3 = byteArrayOf(111, 112, 112, 111)
    val brandCode4 = byteArrayOf(111, 110, 101, 112, 108, 117, 115)
    val brandCode5 = byteArrayOf(109, 111, 98, 105)
    val brandCode6 = byteArrayOf(104, 101, 121, 116, 97, 112)
}
