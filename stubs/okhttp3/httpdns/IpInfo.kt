// Stand-in for the HTTP client's DNS IP record: one IP of a host with its ttl, weight, unit set and failures.
package okhttp3.httpdns

import com.heytap.baselib.database.annotation.DbField
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class IpInfo(
    var host: String = "",
    var dnsType: Int = 0,
    var ttl: Long = 0,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 0,
    @DbField(name = "dn_unit_set") var dnUnitSet: String? = "",
    var failCount: Int = 0,
    var failTime: Long = 0,
    var failMsg: String? = null,
    /** Absolute time in ms after which the IP is stale. */
    var expire: Long = System.currentTimeMillis() + ttl * 1000,
    var inetAddress: InetAddress? = null,
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null
) {
    val isExpire: Boolean
        get() = expire < System.currentTimeMillis()

    fun isFailedRecently(windowMs: Long = FAIL_WINDOW_MS): Boolean =
        failCount > 0 && System.currentTimeMillis() - failTime < windowMs

    /** Clears the failure fields; true when any of them was set. */
    fun markSuccess(): Boolean {
        val changed = failCount != 0 || failTime != 0L || failMsg != null
        failCount = 0
        failTime = 0
        failMsg = null
        return changed
    }

    fun markFailed(count: Int, time: Long, msg: String) {
        failCount += count
        failTime = time
        failMsg = msg
    }

    override fun toString(): String =
        "IpInfo(host=$host, ip=$ip, port=$port, dnsType=$dnsType, carrier=$carrier, dnUnitSet=$dnUnitSet, " +
            "weight=$weight, expire=$expire, failCount=$failCount, failMsg=$failMsg)"

    companion object {
        const val FAIL_WINDOW_MS = 30 * 60 * 1000L
    }
}
