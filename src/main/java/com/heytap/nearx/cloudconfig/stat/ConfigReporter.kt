package com.heytap.nearx.cloudconfig.stat

/** Stages of one config update: 0 download, 1 verify, -101 bad signature, 2 unpack, 3 validate, 4 done. */
interface ConfigReporter {
    /**
     * path defaults to empty; at stage 4 the unzip step passes its directory.
     */
    fun report(stage: Int, path: String = "")

    fun reportError(e: Throwable)
}
