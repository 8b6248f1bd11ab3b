// Stand-in for the client fork's request results: the connected IP and the status code, kept on the request.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request

object RequestProperties {
    fun setTargetIp(request: Request, ip: String) { request.attributes?.targetIp = ip }
    fun setResponseCode(request: Request, code: Int) { request.attributes?.responseCode = code }
}
