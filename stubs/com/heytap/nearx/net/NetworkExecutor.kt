// Stand-in for the network library's request executor interface.
package com.heytap.nearx.net

interface NetworkExecutor {
    fun execute(request: NetRequest): NetResponse
}
