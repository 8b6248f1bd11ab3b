// Stand-in for the client fork's QUIC connection; the OkHttp-based stand-in never makes one.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Connection

interface QuicConnection : Connection {
    fun rtt(): Long
}
