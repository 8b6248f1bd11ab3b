// Stand-in for the client fork's attempt: its address, and the connection it got.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.ConnectionPool
import okhttp3.internal.connection.RealConnection

class StreamAllocation(val address: Address?, private val pool: ConnectionPool) {
    internal var connection: RealConnection? = null

    /** Stops reuse of the attempt's connection. */
    fun noNewStreams() {
        connection?.let { pool.retire(it) }
    }
}
