/*
 * Checks the small adapters. RequestExecutor returns its handler's response as is.
 * CustomEventReporter and ErrorLogReporter pass cloud-config events and errors to the statistics
 * caller and to the center's ErrorCallback. When either target is missing, the event or error is
 * dropped without an exception.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.interfaces.ErrorCallback
import com.heytap.common.interfaces.RequestHandler
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.*
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportersTest {
    @Test
    fun reportersHandOnOrDropQuietly() {
        val answer = NetResponse(200)
        assertSame(answer, RequestExecutor(object : RequestHandler {
            override fun doRequest(request: NetRequest) = answer
        }).execute(NetRequest("u")))

        val ctx = RuntimeEnvironment.getApplication()
        val center = newCenter()
        val seen = mutableListOf<Any>()
        val stats = statsTo(seen)
        // The caller is taken out so the first round has no target, and it is kept so the loop can
        // put it back.
        val caller = stats.statisticCaller.also { stats.statisticCaller = null }
        val cloud = CloudConfig(ctx, "7", Area.CN)
        cloud.regComponent(CustomEventAdapter::class.java, CustomEventReporter(stats))
        cloud.regComponent(ErrorLogAdapter::class.java, ErrorLogReporter(center))
        val error = IllegalStateException()
        // In round one neither the caller nor the ErrorCallback is set, so both items are dropped.
        // The loop then installs both, so only round two reaches seen, which gives one entry of
        // each kind.
        repeat(2) {
            cloud.reportEvent(ctx, "c", "e", mapOf("k" to "v"))
            cloud.handleError("lost", error)
            stats.statisticCaller = caller
            center.regComponent(ErrorCallback::class.java, object : ErrorCallback {
                override fun onError(msg: String, throwable: Throwable) { seen += msg to throwable }
            })
        }
        // The product id "7" given to CloudConfig arrives as appId 7 in the report string.
        assertEquals(listOf("7 c e {k=v}", "lost" to error), seen)
    }
}
