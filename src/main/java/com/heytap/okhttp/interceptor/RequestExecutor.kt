/*
 * Adapts a RequestHandler to the NetworkExecutor interface, so requests from the shared net layer
 * are passed to that handler as they are.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.interfaces.RequestHandler
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import com.heytap.nearx.net.NetworkExecutor

/**
 * Forwards requests to the given [RequestHandler].
 */
class RequestExecutor(val requester: RequestHandler) : NetworkExecutor {
    override fun execute(request: NetRequest): NetResponse {
        return requester.doRequest(request)
    }

}
