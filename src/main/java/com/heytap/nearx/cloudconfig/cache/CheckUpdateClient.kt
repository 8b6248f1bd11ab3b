/*
 * Asks a cloud-config server which of the given items have updates and returns its answer.
 * checkUpdate takes the match conditions for the control type, copies their device and app fields
 * into a ClientInfo, and wraps that with the items, product id and extras into a request.
 * sendRequest encodes the request with its adapter, compresses it, Base64-encodes it and carries
 * it in the URL's query string. A successful response with a body is decompressed and decoded;
 * every other outcome returns a CheckUpdateResponse holding only a status code, or -1.
 */
package com.heytap.nearx.cloudconfig.cache

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.CheckUpdateRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateResponse
import com.heytap.nearx.cloudconfig.bean.ClientInfo
import com.heytap.nearx.cloudconfig.bean.UpdateItem
import com.heytap.nearx.cloudconfig.bean.compress
import com.heytap.nearx.cloudconfig.bean.decompress
import com.heytap.nearx.cloudconfig.device.MatchConditions
import com.heytap.nearx.cloudconfig.util.Base64
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.net.HttpResponse
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 * Holds no mutable state, so every call uses only the injected client, logger, product id and
 * conditions.
 */
internal class CheckUpdateClient(
    private val client: HttpClient,
    private val logger: Logger,
    private val productId: String,
    private val matchConditions: MatchConditions
) {

    fun checkUpdate(
        checkUpdateUrl: String,
        items: List<UpdateItem>,
        cloudConfigCtrlType: Int
    ): CheckUpdateResponse {
        // The control type picks which set of device conditions is sent, so one client can serve
        // several config types.
        val matchCondition = matchConditions.forType(cloudConfigCtrlType)
   
        val checkUpdateRequest = CheckUpdateRequest(
            items,
            productId,
            ClientInfo(
                deviceId = matchCondition.deviceId,
                brand = matchCondition.brand,
                osVersionCode = matchCondition.osVersionCode,
                osVersion = matchCondition.osVersion,
                appVersion = matchCondition.appVersion,
                packageName = matchCondition.appPackage,
                sdkVersionCode = matchCondition.sdkVersionCode,
                sdkVersion = matchCondition.sdkVersion,
                language = matchCondition.language,
                versionWidth = matchCondition.width,
                versionHeight = matchCondition.height
            ),
            matchCondition.extras
        )
        return sendRequest(checkUpdateUrl, checkUpdateRequest)
    }


    private fun buildUrl(url: String, body: String): String {
        return "${url}${if (url.contains("?")) "&" else "?"}body=$body&cloudConfigVersion=2.3.3"
    }

    private fun sendRequest(url: String, request: CheckUpdateRequest): CheckUpdateResponse {
        val requestBody = CheckUpdateRequest.ADAPTER.encode(request)

        // The compressed bytes are Base64-encoded so the binary payload can travel inside the URL.
        val requestBase64 = Base64.Encoder.URL_SAFE.encodeToString(compress(requestBody))
        val urlStr = buildUrl(url, requestBase64)

        // A null product id is sent as an empty header value rather than leaving the header out.
        val httpRequest = HttpRequest.Builder().url(urlStr)
            .addHeader("cloud_conf_product_id", request.productId ?: "")
            .setTimeout(10000, 10000, -1)
            .build()

        // declared outside the try so a failure after the call still reports the response code
        var response: HttpResponse? = null
        try {
            response = client.execute(httpRequest)

            val body = response.body()
            // A success code with no body goes to the error branch and is reported only by its
            // code, like an HTTP failure.
            if (response.isSuccess() && body != null) {
            
                return CheckUpdateResponse.ADAPTER.decode(decompress(body)).also {
                    logInfo("url: ${httpRequest.url()} \n request: $request \n response: $it", "Request")
                }
            } else {
                val bodyMsg = body?.let { String(it, Charsets.UTF_8) }
                logError("url: ${httpRequest.url()} , request: $request " +
                        "\n error response: " +
                        "code[${response.code()}], " +
                        "reason: ${response.message()}, \n " +
                        "header[${response.headers()}],\n " +
                        "body:[$bodyMsg] ", "Request"
                )
              
                // Only the status code reaches the caller on this path; no update items are
                // decoded.
                return CheckUpdateResponse(response.code())
            }
        } catch (e: IOException) {
            logError("url: ${httpRequest.url()} , request: $request \n error :$e ", "Request")
            // -1 means no response was received, for example when execute itself throws.
            return CheckUpdateResponse(response?.code() ?: -1)
        }catch (e: TimeoutException){
            logError("url: ${httpRequest.url()} , request: $request \n error :$e  ", "Request")
            return CheckUpdateResponse(response?.code() ?: -1)
        }
    }

    private fun logInfo(msg: Any, tag: String = "Request") {
        logger.info(tag, msg.toString())
    }

    private fun logError(msg: Any, tag: String = "Request") {
        logger.error(tag, msg.toString())
    }
}
