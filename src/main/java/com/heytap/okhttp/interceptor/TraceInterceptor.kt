/*
 * Reports the outcome of every call through the chain to HttpFilterManager.mark. Each report
 * carries the request's host, port and RequestCache key. Successful responses are marked by status
 * code. Connect and socket-timeout failures are marked failed and rethrown, and a
 * ConnectionFailureException is marked only when its cause is one of those two. Each report goes
 * through reportToMonitor, which does nothing unless center is set, MonitorManager is present and
 * enabled, and HttpFilterManager is present.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.bean.RequestCache
import com.heytap.common.manager.HttpFilterManager
import com.heytap.common.manager.MonitorManager
import com.heytap.common.util.toNonNullString
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.ConnectionFailureException
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.ConnectException
import java.net.SocketTimeoutException

class TraceInterceptor(val center: HeyCenter?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            val response = chain.proceed(request)
            reportResponseCode(request, response)
            return response
        } catch (e: ConnectException) {
            reportToMonitor(request, e.toString(), false)
            throw e
        } catch (e: SocketTimeoutException) {
            center?.logger?.also {
                it.log("SpecialConnectionStub", "will mark failed when SocketTimeoutException")
            }
            reportToMonitor(request, e.toString(), false)
            throw e
        } catch (exception: ConnectionFailureException) {//标记失败
            val cause = exception.cause
            // Other causes are rethrown without a mark, so only connect and timeout failures count
            // against the host.
            if (cause != null && (cause is ConnectException || cause is SocketTimeoutException)) {
                reportToMonitor(request, exception.toString(), false)
            }
            throw exception
        }
    }

    private fun reportResponseCode(request: Request, response: Response) {
        val status = response.code
        reportToMonitor(request, "rsp code " + status, when (status) {
            // Only these five codes count as failures. For example, 503 marks false with the text
            // "rsp code 503", while 404 or 500 fall to the else branch and mark true.
            501, 502, 503, 504, 399 -> false//501未实现 502错误网关 503暂时无法服务 504网关超时
            else -> true
        })
    }

    private fun reportToMonitor(request: Request, code: String, result: Boolean) {
        val monitorMgr = center?.getComponent(MonitorManager::class.java)
        val cache = request.tag(RequestCache::class.java)
        val  httpFilterMgr= center?.getComponent(HttpFilterManager::class.java)
        val key = cache?.getKey().toNonNullString()
        if (monitorMgr != null && monitorMgr.isEnabled() && httpFilterMgr!=null) {
            httpFilterMgr.mark(request.url.host(), request.url.port(), key, result, code)
        }
    }

}
