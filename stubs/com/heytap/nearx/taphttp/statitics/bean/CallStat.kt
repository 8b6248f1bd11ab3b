// Stand-in for the network stack's per-call statistics record, filled by the event listener and the stat helper.
package com.heytap.nearx.taphttp.statitics.bean

import com.heytap.common.bean.RouteRuleEnum

class CallStat(val host: String, val path: String, val network: Int, val startTime: Long) {
    class CommonStat {
        var protocol: String = ""
        var targetIp: String = ""
        val protocols: MutableList<String> = mutableListOf()
        var rule: RouteRuleEnum = RouteRuleEnum.UNKNOWN
        var code: Int = 0
        /** True once the call ended well; see [endTime]. */
        var success: Boolean = false
        /** 0 until the call ends. */
        var endTime: Long = 0
        val errors: MutableList<String> = mutableListOf()
    }

    class HttpStat {
        val dnsTimes: MutableList<Long> = mutableListOf()
        val connectTimes: MutableList<Long> = mutableListOf()
        val tlsTimes: MutableList<Long> = mutableListOf()
        val requestTimes: MutableList<Long> = mutableListOf()
        val responseHeaderTimes: MutableList<Long> = mutableListOf()
        val extraTimes: MutableList<String> = mutableListOf()
        var bodyTime: Long = 0
    }

    class QuicStat {
        var quicStartTime: Long = 0
        var quicDnsTime: Long = 0
        var quicConnectTime: Long = 0
        var quicHeaderTime: Long = 0
        var quicBodyTime: Long = 0
        var quicRtt: Long = 0
        val quicErrorMessage: StringBuilder = StringBuilder()
        var quicDomain: String = ""
    }

    val commonStat = CommonStat()
    val httpStat = HttpStat()
    val quicStat = QuicStat()
    var isBodyException: Boolean = false
    /** Set when the record has been reported; it is reported once. */
    var reported: Boolean = false
}
