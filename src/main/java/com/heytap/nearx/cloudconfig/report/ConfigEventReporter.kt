package com.heytap.nearx.cloudconfig.report

/** Where the update task sends a failed check-update round, per config. */
interface ConfigEventReporter {
    /**
     * state is the HTTP code, or -1 when none came back.
     */
    fun reportFailure(errorType: Int, configId: String, state: Int)
}
