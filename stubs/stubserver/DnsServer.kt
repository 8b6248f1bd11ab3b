// Stand-in for the HTTP DNS server: a JDK HttpServer on the loopback address, port 0, answering from tables the caller fills.
package stubserver

import com.heytap.common.utils.SignUtil
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class DnsServer : Closeable {
    class Ip(val ip: String, val ttl: Long = 600, val weight: Int = 0)
    class Asked(val path: String, val params: Map<String, String>, val headers: Headers)

    /** host -> unit set; a missing host gets a blank one. */
    val unitSets = ConcurrentHashMap<String, String>()
    /** host -> the IPs to hand out. */
    val ips = ConcurrentHashMap<String, List<Ip>>()
    /** The white list, one host per line in the answer. */
    val whiteList = CopyOnWriteArrayList<String>()
    /** appId -> appSecret, to check the all-network request's sign. */
    val appSecrets = ConcurrentHashMap<String, String>()
    /** When not 0, every request is answered with this HTTP status and no body. */
    @Volatile
    var failWith = 0
    /** Every request, in order. */
    val asked = CopyOnWriteArrayList<Asked>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to put in the `httpdns.server.url` system property. */
    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        // GET /v1/dnunit?dn=<host>&set=&refreshSet=: the unit set (the asked set when refreshSet is false and set is
        // given), then one "ip,ttl,weight,0,0" line per IP.
        route("/v1/dnunit") { p ->
            val host = p["dn"].orEmpty()
            val set = p["set"].orEmpty().takeIf { p["refreshSet"] == "false" && it.isNotEmpty() }
            (listOf(set ?: unitSets[host].orEmpty()) + ips[host].orEmpty().map { "${it.ip},${it.ttl},${it.weight},0,0" })
                .joinToString("\n")
        }
        // GET /v1/whitelist?region=&appId=: one host per line.
        route("/v1/whitelist") { whiteList.joinToString("\n") }
        // GET /v1/allnet?dn=&ts=&appId=&sign=&uri=&f=json: JSON, ret 403 unless sign is SignUtil's digest made
        // with the appId's secret; else ret 200 and, for a host with IPs, their smallest ttl and the IPs joined by ",".
        route("/v1/allnet") { p ->
            val dn = p["dn"].orEmpty()
            val secret = appSecrets[p["appId"].orEmpty()]
            val signed = secret != null && SignUtil.sign("appId=${p["appId"]}&appSecret=$secret&dn=$dn&ts=${p["ts"]}") == p["sign"]
            val list = ips[dn].orEmpty()
            JSONObject().put("ret", if (signed) 200 else 403).put("version", 1).put("errmsg", if (signed) "ok" else "bad sign").apply {
                if (signed && list.isNotEmpty()) put("result", JSONObject().put("ttl", list.minOf { it.ttl }).put("ip", list.joinToString(",") { it.ip }))
            }.toString()
        }
        server.start()
    }

    /** Answers GETs on [path] with [answer] of the decoded query parameters (HTTP 200, UTF-8 text). */
    fun route(path: String, answer: (Map<String, String>) -> String) {
        server.createContext(path) { exchange -> respond(exchange, path, answer) }
    }

    private fun respond(exchange: HttpExchange, path: String, answer: (Map<String, String>) -> String) {
        exchange.use {
            val params = it.requestURI.rawQuery.orEmpty().split('&').filter { kv -> kv.isNotEmpty() }.associate { kv ->
                val (k, v) = (kv.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            asked.add(Asked(path, params, it.requestHeaders))
            val status = failWith
            if (status != 0) {
                it.sendResponseHeaders(status, -1)
                return
            }
            val body = answer(params).toByteArray(Charsets.UTF_8)
            it.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            it.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            it.responseBody.write(body)
        }
    }

    override fun close() = server.stop(0)
}
