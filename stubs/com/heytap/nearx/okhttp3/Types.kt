// Stand-in for the client fork's header, protocol and handshake types: OkHttp's own.
package com.heytap.nearx.okhttp3

typealias Headers = okhttp3.Headers
typealias Protocol = okhttp3.Protocol
typealias Handshake = okhttp3.Handshake
