// Stand-in for the client fork's app config version helper (the TAP-APP-CONF-VER header).
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Response

object ConfigVersionHelper {
    /** The configured version first, then the request's own values; blanks and repeats dropped. */
    fun mergeVersion(version: String, localVersions: MutableList<String>): String =
        (listOf(version) + localVersions.flatMap { it.split(",") }).map { it.trim() }
            .filter { it.isNotEmpty() }.distinct().joinToString(",")

    /** Nothing reads a newer version from the answer, so the response passes unchanged. */
    fun processResponse(response: Response, appConfVersion: String): Response = response
}
