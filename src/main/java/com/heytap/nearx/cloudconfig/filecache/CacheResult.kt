package com.heytap.nearx.cloudconfig.filecache

import com.heytap.nearx.cloudconfig.bean.ConfigInfo

/** The outcome of reading a signed config: its verified body at [path] and what it is. */
data class CacheResult(private val success: Boolean, val path: String?, private val configInfo: ConfigInfo?) {
    /**
     * Callers read configInfo even when this is false, so it can be set on failure.
     */
    fun isSuccess(): Boolean = success

    fun configInfo(): ConfigInfo? = configInfo
}
