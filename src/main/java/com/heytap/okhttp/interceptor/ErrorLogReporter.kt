/*
 * Routes cloud-config error logs to the ErrorCallback component registered in the HeyCenter, and
 * does nothing when no such component is present.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.interfaces.ErrorCallback
import com.heytap.nearx.cloudconfig.adapter.ErrorLogAdapter
import com.heytap.nearx.taphttp.core.HeyCenter

internal class ErrorLogReporter(val center: HeyCenter) :
        ErrorLogAdapter {
    override fun logError(msg: String, throwable: Throwable) {
        center.getComponent(ErrorCallback::class.java)?.onError(msg, throwable)
    }

}
