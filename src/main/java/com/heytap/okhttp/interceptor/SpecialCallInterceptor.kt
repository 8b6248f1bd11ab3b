/*
 * Only requests flagged as special calls have their headers rewritten; every other request goes
 * straight to the chain and then through the same response handling and logging. After
 * chain.proceed, the response passes through ConfigVersionHelper.processResponse together with
 * appConfVersion. appConfVersion is a field of the interceptor, so it carries a value from the
 * request step to the response step of a call, and also from one call to the next on the same
 * instance.
 */
package com.heytap.okhttp.interceptor

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.ConfigVersionHelper
import com.heytap.nearx.tap.RequestAttributes
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException

/**
 * Adds the configured request headers to special calls and hands the response headers
 * to the response header interceptors.
 */
class SpecialCallInterceptor(val center: HeyCenter?) :
    Interceptor {

    /**
     * Resolved on first use, so the logger is fetched from the HeyCenter once per interceptor; a
     * null center turns logging off.
     */
    private val logger by lazy {
        center?.getLogger()
    }

    /**
     * Set only when a header interceptor supplies TAP-APP-CONF-VER on a special call, and kept
     * afterwards. A later call without that header still passes the last value to processResponse;
     * the value is empty until the first one arrives.
     */
    private var appConfVersion: String = ""


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // When no request-header interceptors are registered, the special request also continues
        // unchanged.
        request = if (RequestAttributes.isSpecialCall(request)) {
            //add request headers from the interceptors
            center?.getReqHeaderInterceptors()?.let { headerInterceptors ->
                request.newBuilder().also { builder ->
                    headerInterceptors.forEach { interceptor ->
                        val url = request.url().toString()
                        // For the same key, a later interceptor overwrites an earlier one, because
                        // builder.header replaces any existing values.
                        interceptor.getHeaders(url).forEach { (key, value) ->
                            when {
                                //an empty value removes the header
                                value.isEmpty() -> builder.removeHeader(key)
                                //remember the config version and merge it with the request's values
                                key == TAP_APP_CONF_VER -> {
                                    appConfVersion = value
                                    // Existing values are read from the original request, not the
                                    // builder, so they show the headers as they were before any
                                    // interceptor edits; mergeVersion combines them with the new
                                    // value.
                                    val localAppConfVersions =
                                        request.headers().values(key).toMutableList()
                                    builder.header(
                                        key,
                                        ConfigVersionHelper.mergeVersion(value, localAppConfVersions)
                                    )
                                }
                                else -> builder.header(key, value)
                            }
                        }
                    }
                }.build()
            } ?: request

        } else {
            request
        }
        logger?.info(
            "SpecialCallServerStub",
            "request online : url:${request.url()},\n "
        )

        logger?.info(
            "SpecialCallServerStub",
            "request online:host${request.url().host()} " + "\n" + " headers ${request.headers()}"
        )
        return try {
            // Response-header interceptors see the raw response before processResponse, each
            // through a lookup that returns the named header or null.
            val rsp = ConfigVersionHelper.processResponse(chain.proceed(request).also { response ->
                center?.getRspHeaderInterceptors()?.forEach { interceptor ->
                    val url = request.url().toString()
                    interceptor.onResponseHeader(url) { headerName ->
                        response.header(headerName)
                    }
                }
            }, appConfVersion)
            logger?.info(
                "SpecialCallServerStub",
                "response online : code:${rsp.code} ,url:${request.url}"
            )
            logger?.info(
                "SpecialCallServerStub",
                "response online: host:${request.url.host()},headers:${rsp.headers()}"
            )
            rsp
        } catch (e: Throwable) {
            logger?.debug(
                "SpecialCallServerStub",
                "call server failed",
                e
            )
            throw e
        }
    }

    companion object {
        private const val TAP_APP_CONF_VER = "TAP-APP-CONF-VER"
    }

}
