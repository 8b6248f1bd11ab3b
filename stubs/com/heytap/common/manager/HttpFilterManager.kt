// Stand-in for the network stack's host filter (a component): the outcomes of each host:port and key.
package com.heytap.common.manager

import java.util.concurrent.ConcurrentHashMap

class HttpFilterManager {
    /** The last outcome's code, the failures in a row (a success resets them) and the last failure's time. */
    data class State(val code: String, val failures: Int, val failTime: Long)

    private val states = ConcurrentHashMap<String, State>()

    fun mark(host: String, port: Int, key: String, result: Boolean, code: String) {
        states.compute("$host:$port/$key") { _, old ->
            if (result) State(code, 0, old?.failTime ?: 0L)
            else State(code, (old?.failures ?: 0) + 1, System.currentTimeMillis())
        }
    }

    fun state(host: String, port: Int, key: String): State? = states["$host:$port/$key"]
}
