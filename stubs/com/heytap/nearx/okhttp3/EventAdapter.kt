// Stand-in for the client fork's per-call event source: turns OkHttp's events into the fork's, with the fork's extra events.
package com.heytap.nearx.okhttp3

import com.heytap.common.interfaces.DnsClient
import com.heytap.nearx.tap.CallExtensions
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

internal class EventAdapter(
    private val client: OkHttpClient,
    private val call: Call,
    private val fork: EventListener
) : okhttp3.EventListener() {
    private var secure = false
    private var connecting: Pair<InetSocketAddress, Proxy>? = null
    private var response: Response? = null
    /** The host of the latest lookup, which the following connects are for. */
    private var host: String? = null
    private val dnsClient: DnsClient?
        get() = client.heyCenter?.getComponent(DnsClient::class.java)

    private fun wrap(connection: okhttp3.Connection): Connection {
        val route = connection.route()
        val address = Address(HttpUrl(route.address.url), call.request().networkType())
        return ConnectionAdapter(connection, Route(address, route.proxy, route.socketAddress).apply {
            dnsType = client.dns.typeOf(route.socketAddress.address)
        })
    }

    override fun callStart(call: okhttp3.Call) = fork.callStart(this.call)
    override fun callEnd(call: okhttp3.Call) {
        reportResult(true, "")
        fork.callEnd(this.call)
    }

    override fun callFailed(call: okhttp3.Call, ioe: IOException) {
        reportResult(false, ioe.toString())
        fork.callFailed(this.call, ioe)
    }

    /** Tells HTTP DNS the call's outcome, with the IP and DNS type of its latest connect, else of its connection. */
    private fun reportResult(success: Boolean, error: String) {
        val route = CallExtensions.state(call)?.route
        val ip = CallExtensions.getTargetIp(call) ?: route?.socketAddress()?.address?.hostAddress ?: return
        val type = CallExtensions.getDnsType(call) ?: route?.dnsType ?: return
        dnsClient?.reportRequestResult(call.request().url.toString(), ip, type, success, false, error)
    }

    override fun dnsStart(call: okhttp3.Call, domainName: String) {
        host = domainName
        fork.dnsStart(this.call, domainName)
    }

    override fun dnsEnd(call: okhttp3.Call, domainName: String, inetAddressList: List<InetAddress>) =
        fork.dnsEnd(this.call, domainName, inetAddressList)

    override fun connectStart(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        secure = false
        connecting = inetSocketAddress to proxy
        CallExtensions.setTargetIp(this.call, inetSocketAddress.address?.hostAddress)
        CallExtensions.setDnsType(this.call, client.dns.typeOf(inetSocketAddress.address))
        fork.connectStart(this.call, inetSocketAddress, proxy)
    }

    /** The socket is connected once TLS starts. */
    override fun secureConnectStart(call: okhttp3.Call) {
        secure = true
        connecting?.let { (address, proxy) -> fork.connectSocketEnd(this.call, address, proxy) }
        fork.secureConnectStart(this.call)
    }

    override fun secureConnectEnd(call: okhttp3.Call, handshake: Handshake?) = fork.secureConnectEnd(this.call, handshake)

    override fun connectEnd(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        if (!secure) fork.connectSocketEnd(this.call, inetSocketAddress, proxy)
        markConnect(inetSocketAddress, true, "")
        fork.connectEnd(this.call, inetSocketAddress, proxy, protocol)
    }

    override fun connectFailed(
        call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException
    ) {
        markConnect(inetSocketAddress, false, ioe.toString())
        fork.connectFailed(this.call, inetSocketAddress, proxy, protocol, ioe)
    }

    private fun markConnect(address: InetSocketAddress, success: Boolean, message: String) {
        val ip = address.address?.hostAddress ?: return
        host?.let { dnsClient?.markConnectResult(it, address.port, ip, success, message) }
    }

    override fun connectionAcquired(call: okhttp3.Call, connection: okhttp3.Connection) {
        client.connectionPool().track(connection)
        val wrapped = wrap(connection)
        CallExtensions.state(this.call)?.apply {
            this.connection = connection as? okhttp3.internal.connection.RealConnection
            route = wrapped.route()
        }
        fork.connectionAcquired(this.call, wrapped)
    }

    override fun connectionReleased(call: okhttp3.Call, connection: okhttp3.Connection) =
        fork.connectionReleased(this.call, wrap(connection))

    /** Each exchange opens a new stream before its request headers. */
    override fun requestHeadersStart(call: okhttp3.Call) {
        fork.newSteam(this.call)
        fork.requestHeadersStart(this.call)
    }

    override fun requestHeadersEnd(call: okhttp3.Call, request: okhttp3.Request) {
        fork.requestHeadersEnd(this.call, Request(request))
        if (request.body == null) fork.requestEnd(this.call, true)
    }

    override fun requestBodyStart(call: okhttp3.Call) = fork.requestBodyStart(this.call)

    override fun requestBodyEnd(call: okhttp3.Call, byteCount: Long) {
        fork.requestBodyEnd(this.call, byteCount)
        fork.requestEnd(this.call, true)
    }

    override fun requestFailed(call: okhttp3.Call, ioe: IOException) = fork.requestEnd(this.call, false)
    override fun responseHeadersStart(call: okhttp3.Call) = fork.responseHeadersStart(this.call)

    override fun responseHeadersEnd(call: okhttp3.Call, response: okhttp3.Response) {
        this.response = Response(response)
        fork.responseHeadersEnd(this.call, this.response!!)
    }

    override fun responseBodyStart(call: okhttp3.Call) = fork.responseBodyStart(this.call)

    override fun responseBodyEnd(call: okhttp3.Call, byteCount: Long) {
        fork.responseBodyEnd(this.call, byteCount)
        fork.responseEnd(this.call, true, response)
    }

    override fun responseFailed(call: okhttp3.Call, ioe: IOException) = fork.responseEnd(this.call, false, null)
}
