// Stand-in for the client fork's per-call store: stats, timing, target IP, RTT, DNS type, network and connection.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import okhttp3.internal.connection.RealConnection
import java.util.Collections
import java.util.WeakHashMap

object CallExtensions {
    internal class State {
        val timeStat = TimeStat()
        @Volatile var callStat: CallStat? = null
        @Volatile var targetIp: String? = null
        @Volatile var rtt: Long? = null
        @Volatile var dnsType: Int? = null
        @Volatile var networkType: Int = 0
        /** The connection of the call's latest attempt, and its route. */
        @Volatile var connection: RealConnection? = null
        @Volatile var route: Route? = null
    }

    private val states: MutableMap<Call, State> = Collections.synchronizedMap(WeakHashMap())

    /** Made by the client for each new call, so the timing exists from callStart on. */
    internal fun attach(call: Call) {
        states[call] = State()
    }

    internal fun state(call: Call): State? = states[call]

    fun setCallStat(call: Call, stat: CallStat) { states[call]?.callStat = stat }
    fun getCallStat(call: Call): CallStat? = states[call]?.callStat
    fun getTimeStat(call: Call): TimeStat? = states[call]?.timeStat
    fun setTargetIp(call: Call, ip: String?) { states[call]?.targetIp = ip }
    fun getTargetIp(call: Call): String? = states[call]?.targetIp
    fun setRtt(call: Call, rtt: Long) { states[call]?.rtt = rtt }
    fun getRtt(call: Call): Long? = states[call]?.rtt
    fun setDnsType(call: Call, type: Int?) { states[call]?.dnsType = type }
    fun getDnsType(call: Call): Int? = states[call]?.dnsType
    fun setNetworkType(call: Call, network: Int) { states[call]?.networkType = network }
}
