/*
 * Memoizes a ConfigSource: the first getResult runs process under the object's lock, and later
 * calls return the stored value.
 */
package com.heytap.nearx.cloudconfig.filecache

import com.heytap.nearx.cloudconfig.adapter.ConfigSource

/** Runs its source once and keeps the result. */
abstract class ConfigTask<In, Out>(private val source: ConfigSource) {
    private var result: Any? = null

    private var done = false

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun getResult(): Out {
        // A done flag is used instead of a null check, so a null result is also kept.
        if (!done) {
            result = source.process()
            done = true
        }
        return result as Out
    }
}
