// Stand-in for the client fork's connection, over OkHttp's.
package com.heytap.nearx.okhttp3

interface Connection {
    fun route(): Route
    fun protocol(): Protocol?
}

internal class ConnectionAdapter(private val real: okhttp3.Connection, private val route: Route) : Connection {
    override fun route(): Route = route
    override fun protocol(): Protocol? = real.protocol()
}
