// Stand-in for the network stack's request runner that cloud config's network port hands on to.
package com.heytap.common.interfaces

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse

interface RequestHandler {
    fun doRequest(request: NetRequest): NetResponse
}
