// Stand-in for the cloud config server: check-update and the signed config files, on the loopback address at a free port.
package stubserver

import com.heytap.nearx.cloudconfig.bean.CheckUpdateRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateResponse
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.compress
import com.heytap.nearx.cloudconfig.bean.decompress
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * `GET /v2/checkUpdate?body=<base64url(gzip(CheckUpdateRequest))>` answers gzip(CheckUpdateResponse) with code 200
 * and, for each requested config the table holds in a newer version, an item whose url is `/file/<id>@<version>`;
 * an undecodable request gets 400. `GET /file/<id>@<version>` serves the signed file, or 404.
 * The code reaches it through the system property `cloudconfig.host` = [host].
 */
class CloudConfigServer : Closeable {

    /** A config file the server holds: the signed bytes of one version. */
    class Entry(val configId: String, val version: Int, val configType: Int, val file: ByteArray)

    private val table = ConcurrentHashMap<String, Entry>()

    /** The check-update requests received, decoded. */
    val requests: MutableList<CheckUpdateRequest> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v2/checkUpdate") { exchange -> exchange.use { checkUpdate(it) } }
        createContext("/file/") { exchange -> exchange.use { file(it) } }
        start()
    }

    val host: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** Holds [entry] as the newest version of its config. */
    fun put(entry: Entry) {
        table[entry.configId] = entry
    }

    private fun checkUpdate(exchange: HttpExchange) {
        val request = try {
            val body = query(exchange)["body"] ?: throw IllegalArgumentException("no body")
            CheckUpdateRequest.ADAPTER.decode(decompress(Base64.getUrlDecoder().decode(body)))
        } catch (e: Exception) {
            return answer(exchange, 400, e.toString().toByteArray())
        }
        requests.add(request)
        val items = request.items.mapNotNull { item ->
            table[item.configId]?.takeIf { it.version > (item.version ?: 0) }?.let {
                ConfigItem(it.configId, it.version, it.configType, "$host/file/${it.configId}@${it.version}")
            }
        }
        answer(exchange, 200, compress(CheckUpdateResponse.ADAPTER.encode(CheckUpdateResponse(200, items))))
    }

    private fun file(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/file/")
        val entry = table[name.substringBefore('@')]?.takeIf { "${it.configId}@${it.version}" == name }
        if (entry == null) answer(exchange, 404, "no file $name".toByteArray()) else answer(exchange, 200, entry.file)
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun answer(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
