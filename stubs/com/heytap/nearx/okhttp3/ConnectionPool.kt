// Stand-in for the client fork's connection pool: OkHttp's pool, plus eviction by host or address.
package com.heytap.nearx.okhttp3

import okhttp3.internal.connection.RealConnection
import java.util.Collections
import java.util.WeakHashMap

class ConnectionPool internal constructor() {
    internal val delegate = okhttp3.ConnectionPool()

    /** The connections the client's calls have used, held weakly. */
    private val seen: MutableSet<RealConnection> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    internal fun track(connection: okhttp3.Connection) {
        if (connection is RealConnection) seen += connection
    }

    fun evictByHost(host: String) = retireAll { it.route().address.url.host.equals(host, ignoreCase = true) }

    fun evict(address: Address) = retireAll { address.matches(it.route().address.url) }

    private fun retireAll(match: (RealConnection) -> Boolean) =
        synchronized(seen) { seen.filter(match) }.forEach { retire(it) }

    /** Stops reuse of the connection; an idle one leaves the pool and is closed now, a busy one when released. */
    internal fun retire(connection: RealConnection) {
        val idle = synchronized(connection) {
            connection.noNewExchanges = true
            connection.calls.isEmpty() && connection.connectionPool.connectionBecameIdle(connection)
        }
        if (idle) runCatching { connection.socket().close() }
    }
}
