/*
 * Wraps java.util.Base64's URL-safe encoder, which uses - and _ instead of + and / and keeps =
 * padding.
 */
package com.heytap.nearx.cloudconfig.util

object Base64 {
    class Encoder private constructor(private val encoder: java.util.Base64.Encoder) {
        /** One line, no wraps. */
        fun encodeToString(data: ByteArray): String = encoder.encodeToString(data)

        companion object {
            val URL_SAFE = Encoder(java.util.Base64.getUrlEncoder())
        }
    }
}
