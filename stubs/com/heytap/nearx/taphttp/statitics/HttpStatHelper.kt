// Stand-in for the network stack's statistics helper: turns HTTP DNS outcomes and call records into events for the app's sink.
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.RouteRuleEnum
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.track.adapter.TrackAdapter
import java.io.IOException
import kotlin.random.Random

/**
 * Sends HTTP DNS outcomes straight out as "http_dns" events. Calls are sampled into CallStat
 * records: callStart gives a record only while the config has a sink and Random.nextInt(100) is
 * below sampleRatio, so a ratio of 30 keeps draws 0..29. The connection, header, error and end
 * callbacks fill that record. The first body callback, locked on the record, reports it once as
 * "http_call", and the call counts as a success only when both the call and the body succeeded.
 */
class HttpStatHelper(
    private val context: Context,
    private val config: HttpStatConfig,
    private val logger: Logger = Logger(LogLevel.LEVEL_WARNING)
) {

    fun reportHttpDns(success: Boolean, url: String, host: String, region: String, adg: String, aug: String, msg: String?) {
        val map = mapOf(
            "success" to success.toString(), "url" to url, "host" to host,
            "region" to region, "adg" to adg, "aug" to aug, "msg" to msg.orEmpty()
        )
        track(EVENT_HTTP_DNS, map)
    }

    /** A record for a sampled call while the app has a statistics sink, else null (no record, no report). */
    fun callStart(host: String, path: String, networkType: Int): CallStat? =
        if (config.statisticCaller == null || Random.nextInt(100) >= config.sampleRatio) null else CallStat(host, path, networkType, System.currentTimeMillis())

    fun connAcquire(stat: CallStat, ip: String, rule: RouteRuleEnum, network: Int) = conn(stat, ip, rule)

    fun connFailed(stat: CallStat, ip: String, rule: RouteRuleEnum, e: IOException) {
        conn(stat, ip, rule)
        stat.commonStat.errors += e.toString()
    }

    private fun conn(stat: CallStat, ip: String, rule: RouteRuleEnum) {
        stat.commonStat.targetIp = ip
        stat.commonStat.rule = rule
        stat.commonStat.protocols += stat.commonStat.protocol
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        stat.commonStat.code = code
    }

    fun callException(stat: CallStat, e: IOException) {
        stat.commonStat.errors += e.toString()
    }

    fun callEnd(stat: CallStat, success: Boolean) {
        stat.commonStat.success = success
        stat.commonStat.endTime = System.currentTimeMillis()
    }

    fun callQuicEnd(stat: CallStat, success: Boolean) = callEnd(stat, success)

    fun callHttpBody(stat: CallStat, success: Boolean) = report(stat, success)

    fun callQuicBody(stat: CallStat, success: Boolean) = report(stat, success)

    /** Closes the record (a body read to its end clears [CallStat.isBodyException]) and reports it once. */
    private fun report(stat: CallStat, bodySuccess: Boolean) {
        synchronized(stat) {
            if (stat.reported) return
            stat.reported = true
        }
        if (bodySuccess) stat.isBodyException = false
        val c = stat.commonStat
        val h = stat.httpStat
        val map = mapOf(
            "host" to stat.host, "path" to stat.path, "network" to stat.network.toString(),
            "targetIp" to c.targetIp, "protocols" to c.protocols.joinToString(","), "rule" to c.rule.name,
            "code" to c.code.toString(), "success" to (c.success && bodySuccess).toString(),
            "errors" to c.errors.joinToString(";"), "dnsTimes" to h.dnsTimes.joinToString(","),
            "connectTimes" to h.connectTimes.joinToString(","), "tlsTimes" to h.tlsTimes.joinToString(","),
            "requestTimes" to h.requestTimes.joinToString(","), "responseHeaderTimes" to h.responseHeaderTimes.joinToString(","),
            "bodyTime" to h.bodyTime.toString(), "extraTimes" to h.extraTimes.joinToString(";"),
            "callTime" to ((if (c.endTime > 0) c.endTime else System.currentTimeMillis()) - stat.startTime).toString()
        )
        track(EVENT_HTTP_CALL, map)
    }

    private fun track(eventId: String, map: Map<String, String>) = TrackAdapter.create(context, config.statisticCaller, logger)
        .apply { map.forEach { (k, v) -> addParam(k, v) } }.track(APP_ID, CATEGORY_NET, eventId)

    companion object {
        const val APP_ID = 0
        const val CATEGORY_NET = "net"
        const val EVENT_HTTP_DNS = "http_dns"
        const val EVENT_HTTP_CALL = "http_call"
    }
}
