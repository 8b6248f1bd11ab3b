/*
 * Holds static helpers that a request pipeline calls to decide retries, redirects and connection
 * eviction. A 389 response is turned into a one-time plain retry after a DNS refresh. A 399
 * response becomes a retry carrying TAP-RETRY-IP and MAX-RETRY headers; buildRetryRouteSelection
 * later reads that header, when the RequestParams tag holds error code 399, to point the routes at
 * the chosen IP once. shouldRetryOnConnectError keeps a connect-attempt count on the request and
 * checks it against a per-host limit. The follow and retry flags let the RequestParams tag
 * override the client, with TriState.NONE meaning fall back.
 */
package com.heytap.okhttp.interceptor

import com.heytap.common.bean.RequestParams
import com.heytap.common.bean.TriState
import com.heytap.common.interfaces.DnsHandler
import com.heytap.common.util.IpUtils
import com.heytap.common.util.RandomUtils
import com.heytap.common.util.orZero
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.ConnectRetryProvider
import com.heytap.nearx.tap.RequestAttributes
import com.heytap.nearx.tap.RequestParamsHelper
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.tap.RouteSelector
import com.heytap.nearx.tap.StreamAllocation
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

class RetryStub {

    companion object {

        /**
         * Builds the retry request for 389 and 399 responses, or returns null.
         */
        @JvmStatic
        fun BuildRetryRequest(
            center: HeyCenter?,
            streamAllocation: StreamAllocation?,
            route: Route?, userResponse: Response
        ): Request? {
            // Stays null for every other status code, so callers get a retry request only when one
            // of the two branches below assigns it.
            var retryRequest: Request? = null
            val logger = center?.getLogger()

            val request = userResponse.request()
            val dnsHandler =
                center?.getComponent(DnsHandler::class.java)

            val responseCode = userResponse.code()
            // Any other status, for example 200 or 500, skips both branches and returns null.
            if (responseCode == 389 || responseCode == 399) {
                when (responseCode) {
                    389 -> {
                        val host = request.url().host()
                        dnsHandler?.refresh(host)
                        val requestParams = request.tag(
                            RequestParams::class.java
                        )
                        val dnsRetryRecord = requestParams?.dnsRetryRecord()
                        // A count above zero means a 389 retry already happened, so null is
                        // returned. With no RequestParams tag the record is null, the retry still
                        // happens and nothing is counted.
                        if (dnsRetryRecord != null && dnsRetryRecord.count.orZero() > 0) {
                            logger?.error("RetryStub", "389 retry just only once")
                        } else {
                            dnsRetryRecord?.count = 1
                            // noNewStreams stops the current connection from taking new streams,
                            // so the retry is not sent over the connection that returned this
                            // code.
                            streamAllocation?.noNewStreams()
                            logger?.debug(
                                "RetryStub",
                                "$responseCode code clear the connection"
                            )
                            // The same Request object is returned, so the retry carries the same
                            // headers and tag, including the retry record updated above.
                            retryRequest = request
                        }
                    }
                    399 -> {
                        // The server sends a comma-separated candidate list; pickRandomIp returns
                        // one valid entry at random, or null if there are none.
                        val localIps = userResponse.header("TAP-RETRY-IP")
                        val retryIp = pickRandomIp(localIps)
                        val newBuilder = request.newBuilder()
                        // Without a usable IP the retry still goes out with MAX-RETRY but no
                        // TAP-RETRY-IP, and buildRetryRouteSelection then builds no rerouted
                        // selection.
                        if (!retryIp.isNullOrEmpty()) {
                            // Last-Ip is added only when the route and its resolved address are
                            // both known.
                            route?.socketAddress()?.address?.hostAddress?.let {
                                newBuilder.header(
                                    "Last-Ip",
                                    it
                                )
                            }
                            // header() replaces the server's list with the single picked IP;
                            // buildRetryRouteSelection later takes the first entry of this header.
                            newBuilder.header(
                                "TAP-RETRY-IP",
                                retryIp
                            )
                        }
                        newBuilder.header("MAX-RETRY", "TRUE")
                        streamAllocation?.noNewStreams()
                        logger?.debug(
                            "RetryStub",
                            "$responseCode code clear the connection"
                        )
                        retryRequest = newBuilder.build()
                    }
                }
            }
            return retryRequest
        }

        /**
         * Evicts the address's connections when the server answered with a 5xx code.
         */
        @JvmStatic
        fun evictOnServerError(
            response: Response?,
            okHttpClient: OkHttpClient,
            address: Address?
        ) {
            // Only codes of 500 and above evict; a null response or address, or a code such as
            // 404, leaves the pool as it is.
            if (response != null && response.code >= 500 && address != null) {
                okHttpClient.connectionPool().evict(address)
            }
        }

        /**
         * Evicts the stream's address after a route or I/O failure.
         */
        @JvmStatic
        fun evictOnFailure(exception: Exception, okHttpClient: OkHttpClient, streamAllocation: StreamAllocation?) {
            // Other exception types are ignored, and nothing is evicted when there is no
            // allocation or no address.
            if (exception is RouteException || exception is IOException) {
                streamAllocation?.address?.let { okHttpClient.connectionPool().evict(it) }
            }
        }

        /**
         * Uses the request's redirect setting unless it is NONE, else the client's.
         */
        @JvmStatic
        fun shouldFollowRedirects(request: Request, client: OkHttpClient): Boolean {
            val tag = request.tag(
                RequestParams::class.java
            )
            // TRUE or FALSE on the tag decides directly; NONE, or no tag at all, falls back to
            // client.followRedirects().
            return if (tag != null && tag.followRedirects() != TriState.NONE) {
                tag.followRedirects() == TriState.TRUE
            } else {
                client.followRedirects()
            }
        }

        /**
         * Uses the request's second redirect setting unless it is NONE, else the client's
         * follow-redirects setting.
         */
        @JvmStatic
        fun shouldFollowRedirectsOrDefault(
            request: Request, client: OkHttpClient
        ): Boolean {
            val tag = request.tag(
                RequestParams::class.java
            )
            return if (tag != null && tag.followSslRedirects() != TriState.NONE) {
                tag.followSslRedirects() == TriState.TRUE
            } else {
                client.followRedirects()
            }
        }

        /**
         * Uses the request's retry setting unless it is NONE, else the client's
         * retry-on-connection-failure setting.
         */
        @JvmStatic
        fun shouldRetryOnConnectionFailure(request: Request, client: OkHttpClient): Boolean {
            val tag = RequestParamsHelper.getParams(request)
            // A missing tag is treated as NONE, so the client's setting applies.
            val enableFromSpec = tag?.retryOnConnectionFailure() ?: TriState.NONE
            return if (enableFromSpec != TriState.NONE) {
                enableFromSpec == TriState.TRUE
            } else {
                client.retryOnConnectionFailure()
            }
        }


        /**
         * Counts one more connect retry while the host's retry limit allows it.
         */
        @JvmStatic
        fun shouldRetryOnConnectError(
            center: HeyCenter?,
            chain: Interceptor.Chain,
            exception: IOException
        ): Boolean {
            // The message match is case-sensitive, so a message such as "Connection reset" does
            // not qualify unless the exception is an UnknownHostException. Any non-qualifying
            // exception returns false without touching the count.
            if ((exception.message != null && exception.message!!.contains("connect")) || exception is UnknownHostException) {
                val logger = center?.getLogger()
                val request = chain.request()
                var attemptCount = RequestAttributes.getConnectAttemptCount(request)
                //building retry strategy
                val dnsHandler =
                    center?.getComponent(DnsHandler::class.java)
                val dnsRetryNumber =
                    dnsHandler?.getDnsRetryCount(request.url.host())

                val connectRetryProvider =
                    center?.getComponent(ConnectRetryProvider::class.java)
                val nxRetryNumber =
                    connectRetryProvider?.getConnectRetryCount(request.url.host())
                // The limit is the larger of the two counts when both exist, otherwise whichever
                // one exists, and 0 when neither component answers, which grants no retry. For
                // example, DNS 2 and connect 3 give a limit of 3.
                val hostMaxAttemptCount =
                    when {
                        dnsRetryNumber != null && nxRetryNumber != null ->
                            maxOf(
                                a = dnsRetryNumber,
                                b = nxRetryNumber
                            )

                        dnsRetryNumber != null -> dnsRetryNumber
                        nxRetryNumber != null -> nxRetryNumber
                        else -> 0
                    }
                // The count is stored on the request itself. Starting from 0 with a limit of 3, it
                // goes to 1, 2 and 3, and the next qualifying failure returns false.
                if (attemptCount < hostMaxAttemptCount) {
                    RequestAttributes.setConnectAttemptCount(
                        request,
                        ++attemptCount
                    )
                    logger?.debug(
                        "RetryStub Custom",
                        "enterRetry start ,number $attemptCount of retry times , url is ${request.url}"
                    )

                    // The request is marked as retrying only when a retry is granted.
                    RequestAttributes.markRetrying(request)
                    return true
                }
            }
            return false
        }

        /**
         * For a 399 response, routes the retry to the first IP of TAP-RETRY-IP; only one such
         * retry is allowed.
         */
        fun buildRetryRouteSelection(
            request: Request,
            routeSelection: RouteSelector.Selection?,
            route: Route?
        ): RouteSelector.Selection? {
            // Rerouting happens only when the tag carries error code 399; in every other case null
            // is returned.
            val fromErrorCode = request.tag(RequestParams::class.java)?.errorCode()
            if (fromErrorCode == 399) {
                val retryIp = request.header("TAP-RETRY-IP")
                val retryFrom399 = request.tag(
                    RequestParams::class.java
                )?.ipRetryRecord()

                // A count above zero aborts with InterruptedIOException. The first pass sets the
                // count to 1 even if no route gets built. With no record, no limit is kept.
                if (retryFrom399 != null && retryFrom399.count > 0) {
                    throw InterruptedIOException("399 cant't retry more than once")
                } else {
                    retryFrom399?.count = 1
                    val newCreatedRoutes = if (retryIp != null) {
                        // Only the first comma-separated entry is used, and it must be an IP
                        // literal; a header of A,B reroutes to A.
                        val ips = retryIp.split(",".toRegex())
                        val pickIp = ips.firstOrNull()
                        if (pickIp != null && IpUtils.isIp(pickIp)) {
                            // Every route in the current selection is rerouted to the IP. Without
                            // a selection, only the current route is used; with neither, the
                            // result is null.
                            routeSelection?.all?.map { routeIt ->
                                routeIt.rerouteToIp(pickIp)
                            } ?: route?.run {
                                listOf(this.rerouteToIp(pickIp))
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // An empty rerouted list yields null instead of an empty Selection.
                    return newCreatedRoutes?.let {
                        if (it.isNotEmpty()) {
                            RouteSelector.Selection(it)
                        } else {
                            null
                        }
                    }
                }
            }
            return null
        }

        /**
         * Reroute to the specified IP
         */
        private fun Route.rerouteToIp(ip: String): Route {
            // Only direct routes are rewritten, keeping the address and port and swapping the
            // target IP; routes through a proxy are returned unchanged.
            val address = address()
            val host = address.url().host()
            val proxy = proxy()
            return if (proxy.type() == Proxy.Type.DIRECT) {
                val ia = when {
                    // An IPv4 literal is converted to bytes and tagged with the original host
                    // name, so the InetAddress keeps the host. An IPv6 literal goes through
                    // getByName, which parses a literal without a lookup.
                    IpUtils.isIpv4(ip) -> InetAddress.getByAddress(host, IpUtils.ipToBytes(ip))
                    IpUtils.isIpv6(ip) -> InetAddress.getByName(ip)
                    else -> null // not an IP literal, no address
                }
                val port = socketAddress().port
                val socketAddress: InetSocketAddress =
                    InetSocketAddress(ia, port)
                Route(address, proxy, socketAddress)
            } else {
                this
            }
        }

        /**
         * Random pick one IP from the string with comma separator.
         *
         * e.g. 203.0.113.1,203.0.113.2,203.0.113.3
         *
         * If input is empty or holds no valid IP, return null, caller decides how to handle.
         */
        private fun pickRandomIp(ips: String?): String? {
            if (ips.isNullOrEmpty()) return null
            // Each entry must pass IpUtils.isIp; entries are not trimmed before that check.
            val splitIps = ips.split(",").filter {
                IpUtils.isIp(it) && it.trim().isNotEmpty()
            }.toList()
            if (splitIps.isEmpty()) return null
            // The index must fall in 0 until splitIps.size for the lookup below, so with three
            // valid entries it is 0, 1 or 2.
            val index = RandomUtils.nextInt(splitIps.size)
            return splitIps[index]
        }
    }
}
