package com.heytap.nearx.cloudconfig.subscribe

/**
 * A handle that detaches one subscription from its stream.
 */
interface Disposable {
    /**
     * QueryProvider calls this when its observable is disposed, ending config updates.
     */
    fun dispose()
}
