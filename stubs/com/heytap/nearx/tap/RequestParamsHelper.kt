// Stand-in for the client fork's access to a request's options tag.
package com.heytap.nearx.tap

import com.heytap.common.bean.RequestParams
import com.heytap.nearx.okhttp3.Request

object RequestParamsHelper {
    fun getParams(request: Request): RequestParams? = request.tag(RequestParams::class.java)
}
