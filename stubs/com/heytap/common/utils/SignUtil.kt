// Stand-in for the network stack's request signer: lowercase hex SHA-256 of the text.
package com.heytap.common.utils

import java.security.MessageDigest

object SignUtil {
    fun sign(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
