package com.heytap.nearx.cloudconfig.subscribe

/**
 * Receives the errors of a stream.
 */
interface ErrorListener {
    /**
     * Receives the failure itself; recovery or logging is up to the implementer.
     */
    fun onError(e: Throwable)
}
