/*
 * Acts as an OkHttp event listener that passes every lifecycle event on to an optional delegate
 * listener and a reporter, sends most events through an optional dispatcher, and measures phase
 * durations for statistics. Phase timestamps come from a timing object attached to the call
 * through CallExtensions. The durations derived from them are kept in this listener's fields and
 * copied into the CallStat that callStart binds to the call. If callStart binds no stat, every
 * later statistics step is skipped. The duration fields belong to the listener instance and not to
 * the call, so they carry over between connection attempts until newSteam resets them.
 */
package com.heytap.okhttp.interceptor

import android.os.SystemClock

import com.heytap.common.CallEvent
import com.heytap.common.bean.RouteRuleEnum
import com.heytap.common.event.EventDispatcher
import com.heytap.common.event.ICall
import com.heytap.common.util.defaultIntValue
import com.heytap.common.util.defaultValue
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.CallExtensions
import com.heytap.nearx.tap.HttpStatReporter
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.tap.RequestProperties
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Each constructor argument may be null, and each use of one is skipped when it is null; the
 * reporter also depends on statHelper.
 */
internal class HttpStatEventListener(
    val delegate: EventListener?,
    val eventDispatcher: EventDispatcher?,
    private val statHelper: HttpStatHelper?
) : EventListener() {

    /**
     * Durations of the current attempt's phases, computed as end minus start from the timing
     * object. A value above zero means the phase was already measured once, so the next
     * measurement of that phase is also copied into extraTime.
     */
    private var dnsTime = 0L
    private var connectTime = 0L
    private var tlsTime = 0L
    private var requestTime = 0L
    private var responseTime = 0L

    /**
     * Collects repeated DNS, connect and TLS durations. connectionAcquired and connectFailed
     * append it as a string to httpStat.extraTimes and then reset it.
     */
    private var extraTime: ExtraTime = ExtraTime()

    private val statReporter: HttpStatReporter?

    init {
        // The reporter exists only when a statHelper was supplied.
        statReporter = statHelper?.let { HttpStatReporter(it) }
    }

    /**
     * A new wrapper is built for each dispatch, so wrappers are not shared between events.
     */
    private fun wrapCall(call: Call): ICall {
        return CallWrapper(call)
    }

    /**
     * Attaches the stat to the call so that later events can find it through getStat.
     */
    private fun bindStat(call: Call, stat: CallStat) {
        CallExtensions.setCallStat(call, stat)
    }

    /**
     * Appends exactly one entry to each of the five lists, so the entry at a given index in every
     * list belongs to the same attempt.
     */
    private fun recordTimes(stat: CallStat) {
        stat.httpStat.dnsTimes.add(dnsTime)
        stat.httpStat.connectTimes.add(connectTime)
        stat.httpStat.tlsTimes.add(tlsTime)
        stat.httpStat.requestTimes.add(requestTime)
        stat.httpStat.responseHeaderTimes.add(responseTime)
    }

    /**
     * Clears the listener's durations and the QUIC fields for a fresh attempt. Blanking the
     * protocol makes isQuicProtocol false until connectionAcquired or connectFailed sets it again.
     * The QUIC start time restarts at the current uptime.
     */
    private fun resetStat(stat: CallStat) {
        dnsTime = 0L
        connectTime = 0L
        tlsTime = 0L
        requestTime = 0L
        responseTime = 0L
        extraTime.reset()
        stat.commonStat.protocol = ""

        stat.quicStat.quicStartTime = SystemClock.uptimeMillis()
        stat.quicStat.quicDnsTime = 0L
        stat.quicStat.quicConnectTime = 0L
        stat.quicStat.quicHeaderTime = 0L
        stat.quicStat.quicErrorMessage.setLength(0)
    }

    private fun isQuicProtocol(protocol: String): Boolean {
        // Case-insensitive substring match, so "Quic" and "QUIC" both count and "h2" does not.
        return protocol.contains("QUIC", true)
    }

    private fun getStat(call: Call): CallStat? {
        return CallExtensions.getCallStat(call)
    }

    /**
     * onCallEnd is recorded before the body times are read. The body time is the response body end
     * minus its start, and it is reported as successful on the QUIC or HTTP path according to the
     * protocol recorded for the call.
     */
    override fun callEnd(call: Call) {
        delegate?.callEnd(call)
        eventDispatcher?.dispatch(CallEvent.CALL_END, wrapCall(call))
        statReporter?.callEnd(call)
        CallExtensions.getTimeStat(call)?.onCallEnd()
        getStat(call)?.let {
            if (isQuicProtocol(it.commonStat.protocol)) {
                //quic stat
                CallExtensions.getTimeStat(call)?.apply {
                    it.quicStat.quicBodyTime = responseBodyEndTime() - responseBodyStartTime()
                    statHelper?.callQuicBody(it, true)
                }
            } else {
                CallExtensions.getTimeStat(call)?.apply {
                    it.httpStat.bodyTime = responseBodyEndTime() - responseBodyStartTime()
                    statHelper?.callHttpBody(it, true)
                }
            }
        }
    }

    /**
     * The exception is reported first. Unless the headers already ended the call, the attempt's
     * times are then recorded and the call is ended as failed. The body is reported as failed in
     * every case.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        delegate?.callFailed(call, ioe)
        eventDispatcher?.dispatch(CallEvent.CALL_FAILED, wrapCall(call), ioe)
        statReporter?.callFailed(call, ioe)
        CallExtensions.getTimeStat(call)?.onCallEnd()
        getStat(call)?.let {
            statHelper?.callException(it, ioe)

            // A call whose headers already ended it as successful (isBodyException) failed in its
            // body: its times are recorded and it is ended, so only the body is reported below.
            if (!it.isBodyException) {
                CallExtensions.getTimeStat(call)?.apply {
                    // The request time spans from request start to response headers start, as in
                    // responseHeadersStart.
                    requestTime = responseHeadersStartTime() - requestStartTime()
                    // Forced to zero before recording, so the failed attempt stores no header time
                    // even if an earlier 3xx response had set one.
                    responseTime = 0L
                    recordTimes(it)
                }
                statHelper?.callEnd(it, false)
            }
            if (isQuicProtocol(it.commonStat.protocol)) {
                statHelper?.callQuicBody(it, false)
            } else {
                statHelper?.callHttpBody(it, false)
            }
        }
    }

    /**
     * The stat is created from the URL host, the encoded path and the request's network type. If
     * callStart returns null, nothing is bound.
     */
    override fun callStart(call: Call) {
        delegate?.callStart(call)
        eventDispatcher?.dispatch(CallEvent.CALL_START, wrapCall(call))
        statReporter?.callStart(call)
        CallExtensions.getTimeStat(call)?.onCallStart()
        val httpUrl: HttpUrl = call.request().url
        statHelper?.let {
            it.callStart(
                httpUrl.host(),
                httpUrl.encodedPath(),
                call.request().networkType()
            )?.let { stat -> bindStat(call, stat) }
        }
    }

    override fun connectEnd(
        call: Call,
        address: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        delegate?.connectEnd(call, address, proxy, protocol)
        // A null protocol is sent to the dispatcher as a plain Any().
        eventDispatcher?.dispatch(
            CallEvent.CONNECTION_END,
            wrapCall(call),
            address,
            proxy,
            protocol ?: Any(),
            call.request().url.toString()
        )

        statReporter?.connectEnd(call, address, proxy, protocol)
        CallExtensions.getTimeStat(call)?.onConnectEnd()
        getStat(call)?.let {
            CallExtensions.getTimeStat(call)?.let { timing ->
                val connectDuration = timing.connectEndTime() - timing.connectStartTime()
                // Example: a first connect of 120 sets connectTime to 120. A second connect of 80
                // puts 80 into extraTime, and connectTime becomes 80. connectTime always holds the
                // latest value.
                if (connectTime > 0) {
                    // an earlier connect was already measured, keep this one as extra time
                    extraTime.setConnect(connectDuration)
                }
                connectTime = connectDuration
                // The QUIC connect time mirrors the latest connect duration, whatever the
                // protocol.
                it.quicStat.quicConnectTime = connectTime
            }
        }
    }

    override fun connectFailed(
        call: Call,
        address: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        delegate?.connectFailed(call, address, proxy, protocol, ioe)
        eventDispatcher?.dispatch(CallEvent.CONNECTION_FAILED, wrapCall(call), address, proxy, ioe)

        statReporter?.connectFailed(call, address, proxy, protocol, ioe)
        CallExtensions.getTimeStat(call)?.onConnectFailed()
        getStat(call)?.let {
            // A missing target IP is stored as an empty string.
            it.commonStat.targetIp = CallExtensions.getTargetIp(call) ?: ""

            // The protocol left over from the previous attempt is tested before the next line
            // overwrites it with the failed attempt's protocol, or "HTTP" when none is given.
            if (isQuicProtocol(it.commonStat.protocol)) {
                it.quicStat.quicRtt = CallExtensions.getRtt(call) ?: 0L
            }
            it.commonStat.protocol = protocol?.name ?: "HTTP"

            // Extra times are flushed here as in connectionAcquired, so each attempt adds one
            // extraTimes entry whether it succeeds or fails.
            it.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            statHelper?.connFailed(
                it,
                address.address?.hostAddress.defaultValue(),
                RouteRuleEnum.convertInt(CallExtensions.getDnsType(call).defaultIntValue()),
                ioe
            )
        }

    }

    /**
     * Only the delegate and the reporter receive this event.
     */
    override fun connectSocketEnd(call: Call, address: InetSocketAddress, proxy: Proxy) {
        delegate?.connectSocketEnd(call, address, proxy)
        statReporter?.connectSocketEnd(call, address, proxy)
    }

    override fun connectStart(call: Call, address: InetSocketAddress, proxy: Proxy) {
        delegate?.connectStart(call, address, proxy)
        eventDispatcher?.dispatch(CallEvent.CONNECTION_START, wrapCall(call), address, proxy)
        statReporter?.connectStart(call, address, proxy)
        CallExtensions.getTimeStat(call)?.onConnectStart()
        // Resets the call's RTT so that connectFailed does not read a value left over from an
        // earlier connection.
        CallExtensions.setRtt(call, 0L)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        delegate?.connectionAcquired(call, connection)
        // The call records the network of the route's address before any statistics work is done.
        CallExtensions.setNetworkType(call, connection.route().address().network)

        eventDispatcher?.dispatch(CallEvent.CONNECTION_ACQUIRED, wrapCall(call), connection.route().socketAddress())
        statReporter?.connectionAcquired(call, connection)

        // Computed once and used twice: it goes into the stat when one exists, and into the
        // request properties in every case.
        val targetIp = connection.route().socketAddress().address?.hostAddress.defaultValue()
        getStat(call)?.let {
            it.commonStat.targetIp = targetIp
            it.commonStat.protocol = connection.protocol()?.name.defaultValue()
            it.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            statHelper?.connAcquire(
                it,
                connection.route().socketAddress().address?.hostAddress.defaultValue(),
                RouteRuleEnum.convertInt(
                    connection.route().dnsType.defaultIntValue()
                ),
                connection.route().address().network
            )

            // Only a QuicConnection supplies an RTT. For other connections, the value set in
            // connectStart stays.
            if (connection is QuicConnection) {
                val rtt = connection.rtt()
                CallExtensions.setRtt(call, rtt)
                it.quicStat.quicRtt = rtt
            }
            // Overwrites the domain recorded in dnsStart. InetAddress.getHostName can perform a
            // reverse lookup when the address was created without a name.
            connection.route().socketAddress().address?.hostName?.let { hostName ->
                it.quicStat.quicDomain = hostName
            }
        }

        RequestProperties.setTargetIp(call.request(), targetIp)

    }

    override fun connectionReleased(call: Call, connection: Connection) {
        delegate?.connectionReleased(call, connection)
        eventDispatcher?.dispatch(CallEvent.CONNECTION_RELEASED, wrapCall(call), connection)
        statReporter?.connectionReleased(call, connection)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        delegate?.dnsEnd(call, domainName, inetAddressList)
        eventDispatcher?.dispatch(CallEvent.DNS_END, wrapCall(call), domainName, inetAddressList)

        statReporter?.dnsEnd(call, domainName, inetAddressList)

        // The end timestamp is recorded before the duration is read from the timing object.
        CallExtensions.getTimeStat(call)?.onDnsEnd()
        getStat(call)?.let {
            CallExtensions.getTimeStat(call)?.let { timing ->
                val dnsDuration = timing.dnsEndTime() - timing.dnsStartTime()
                // Uses the same repeat rule as connectEnd: a second lookup of 30 after one of 50
                // puts 30 into extraTime and leaves dnsTime at 30.
                if (dnsTime > 0) {
                    // an earlier lookup was already measured, keep this one as extra time
                    extraTime.setDns(dnsDuration)
                }
                dnsTime = dnsDuration
                it.quicStat.quicDnsTime = dnsTime
            }
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        delegate?.dnsStart(call, domainName)
        eventDispatcher?.dispatch(CallEvent.DNS_START, wrapCall(call), domainName)
        statReporter?.dnsStart(call, domainName)

        CallExtensions.getTimeStat(call)?.onDnsStart()
        getStat(call)?.let {
            // Records the requested domain. connectionAcquired may later replace it with the
            // connected address's host name.
            it.quicStat.quicDomain = domainName
        }
    }

    override fun newSteam(call: Call) {
        delegate?.newSteam(call)
        statReporter?.newSteam(call)

        getStat(call)?.let { stat ->
            if (stat.commonStat.protocols.size > 1) {
                // more than one protocol tried: store the last attempt's times and start over
                recordTimes(stat)
                // Runs after recordTimes, so the previous attempt's values are saved before they
                // are cleared.
                resetStat(stat)
            }

        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        delegate?.requestBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(CallEvent.REQUEST_BODY_END, wrapCall(call), byteCount)

        statReporter?.requestBodyEnd(call, byteCount)
        // Only the timing object and the forwarders see request body events; no statistics fields
        // change.
        CallExtensions.getTimeStat(call)?.onRequestBodyEnd()
    }

    override fun requestBodyStart(call: Call) {
        delegate?.requestBodyStart(call)
        eventDispatcher?.dispatch(CallEvent.REQUEST_BODY_START, wrapCall(call))

        statReporter?.requestBodyStart(call)
        CallExtensions.getTimeStat(call)?.onRequestBodyStart()
    }

    /**
     * Only the delegate and the reporter receive this event.
     */
    override fun requestEnd(call: Call, success: Boolean) {
        delegate?.requestEnd(call, success)
        statReporter?.requestEnd(call, success)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        delegate?.requestHeadersEnd(call, request)

        eventDispatcher?.dispatch(CallEvent.REQUEST_HEADER_END, wrapCall(call), request)

        statReporter?.requestHeadersEnd(call, request)
        // Marks the end of the request headers in the timing object; no duration is derived here.
        CallExtensions.getTimeStat(call)?.onRequestHeadersEnd()
    }

    override fun requestHeadersStart(call: Call) {
        delegate?.requestHeadersStart(call)
        eventDispatcher?.dispatch(CallEvent.REQUEST_HEADER_START, wrapCall(call))
        statReporter?.requestHeadersStart(call)
        // Marks the start of the request headers in the timing object.
        CallExtensions.getTimeStat(call)?.onRequestHeadersStart()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        delegate?.responseBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(CallEvent.RESPONSE_BODY_END, wrapCall(call), byteCount)

        statReporter?.responseBodyEnd(call, byteCount)
        // Marks the end of the response body; callEnd later reads this mark to compute the body
        // time.
        CallExtensions.getTimeStat(call)?.onResponseBodyEnd()
    }

    override fun responseBodyStart(call: Call) {
        delegate?.responseBodyStart(call)
        eventDispatcher?.dispatch(CallEvent.RESPONSE_BODY_START, wrapCall(call))

        statReporter?.responseBodyStart(call)
        // Marks the start of the response body; callEnd uses it as the start of the body time.
        CallExtensions.getTimeStat(call)?.onResponseBodyStart()
    }

    /**
     * Only the delegate and the reporter receive this event.
     */
    override fun responseEnd(call: Call, success: Boolean, response: Response?) {
        delegate?.responseEnd(call, success, response)
        statReporter?.responseEnd(call, success, response)
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        delegate?.responseHeadersEnd(call, response)
        eventDispatcher?.dispatch(CallEvent.RESPONSE_HEADER_END, wrapCall(call), response)

        statReporter?.responseHeadersEnd(call, response)

        CallExtensions.getTimeStat(call)?.onResponseHeadersEnd()
        // The response code is stored on the request before the stat is looked up, so it is set
        // even when no stat is bound.
        RequestProperties.setResponseCode(call.request(), response.code)

        getStat(call)?.let { stat ->
            val statusCode = response.code
            statHelper?.callResponseHeadersEnd(stat, statusCode)
            CallExtensions.getTimeStat(call)?.apply {
                if (isQuicProtocol(stat.commonStat.protocol)) {
                    // For QUIC, the header time spans from request start to response headers end,
                    // and QUIC completion is reported right away, whatever the status code.
                    stat.quicStat.quicHeaderTime = responseHeadersEndTime() - requestStartTime()
                    statHelper?.callQuicEnd(stat, true)
                }
                // For any protocol, the response time uses the same span. Example: request starts
                // at 1000 and headers end at 1240, giving 240.
                responseTime = responseHeadersEndTime() - requestStartTime()
            }
            // A 3xx response leaves the attempt open: nothing is recorded and callEnd is not
            // reported. Any other code, for example 200 or 404, records the times and ends the
            // call as successful.
            when (statusCode) {
                in 300..399 -> {
                    // ignore
                }
                else -> {
                    // normal finish
                    recordTimes(stat)
                    statHelper?.callEnd(stat, true)
                    // Tells callFailed that a later failure happened in the body, so the times are
                    // not recorded or ended a second time.
                    stat.isBodyException = true
                }
            }
        }
    }

    override fun responseHeadersStart(call: Call) {
        delegate?.responseHeadersStart(call)
        eventDispatcher?.dispatch(CallEvent.RESPONSE_HEADER_START, wrapCall(call))

        statReporter?.responseHeadersStart(call)
        CallExtensions.getTimeStat(call)?.onResponseHeadersStart()

        getStat(call)?.let {
            CallExtensions.getTimeStat(call)?.apply {
                // The request time runs up to the first response header. Example: request start
                // 1000 and headers start 1150 give 150.
                requestTime = responseHeadersStartTime() - requestStartTime()
            }
        }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        delegate?.secureConnectEnd(call, handshake)

        // A null handshake is sent as a plain Any(), together with the request URL.
        eventDispatcher?.dispatch(CallEvent.SECURE_CONNECT_END, wrapCall(call), handshake ?: Any(), call.request().url.toString())

        statReporter?.secureConnectEnd(call, handshake)

        CallExtensions.getTimeStat(call)?.onSecureConnectEnd()
        getStat(call)?.let {
            CallExtensions.getTimeStat(call)?.let { timing ->
                val tlsDuration = timing.tlsEndTime() - timing.tlsStartTime()
                // Uses the same repeat rule as connectEnd and dnsEnd. The TLS time has no QUIC
                // counterpart.
                if (tlsTime > 0) {
                    // an earlier handshake was already measured, keep this one as extra time
                    extraTime.setTls(tlsDuration)
                }
                tlsTime = tlsDuration
            }
        }
    }

    override fun secureConnectStart(call: Call) {
        delegate?.secureConnectStart(call)
        eventDispatcher?.dispatch(CallEvent.SECURE_CONNECT_START, wrapCall(call))

        statReporter?.secureConnectStart(call)
        // Marks the start of TLS. secureConnectEnd reads this mark to compute tlsTime.
        CallExtensions.getTimeStat(call)?.onSecureConnectStart()
    }

}
