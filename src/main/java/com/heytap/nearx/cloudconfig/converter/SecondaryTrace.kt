package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.adapter.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File

/** The provider of a single-file config (type 2): the file itself. */
internal class SecondaryTrace(private val configTrace: ConfigTrace) : Logger<File> {

    /**
     * At most one element; empty while the path is unset or not a regular file.
     */
    override fun queryEntities(queryParams: QueryParams): List<File> =
        listOf(File(configTrace.configPath)).filter { it.isFile }

    /** The path is read from the trace at each query, so there is nothing to switch. */
    override fun log(configId: String, version: Int, path: String) {
    }
}
