// Stand-in for the client fork: an OkHttp client whose chain runs the fork's retry step and interceptors, and whose events go to the fork's listener.
package com.heytap.nearx.okhttp3

import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class OkHttpClient private constructor(builder: Builder) {
    private val followRedirects = builder.followRedirects
    private val retryOnConnectionFailure = builder.retryOnConnectionFailure
    internal val heyCenter: HeyCenter? = builder.heyCenter
    private val pool = ConnectionPool()
    internal val dns = DnsAdapter(heyCenter)
    private val listenerFactory = builder.eventListenerFactory

    /** OkHttp's own retries and redirects are off: the fork's retry step owns both. */
    internal val delegate: okhttp3.OkHttpClient = okhttp3.OkHttpClient.Builder()
        .readTimeout(builder.readTimeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(builder.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .apply {
            builder.sslSocketFactory?.let { sslSocketFactory(it, builder.trustManager!!) }
            builder.hostnameVerifier?.let { hostnameVerifier(it) }
        }
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectionPool(pool.delegate)
        .dns(dns)
        .addInterceptor(RetryInterceptor(this))
        .apply {
            builder.interceptors.forEach { fork -> addInterceptor { chain -> fork.intercept(ChainAdapter(chain)).delegate } }
        }
        .eventListenerFactory { real ->
            val call = real.request().tag(Call::class.java)!!
            EventAdapter(this, call, listenerFactory?.create(call) ?: object : EventListener() {})
        }
        .build()

    fun connectionPool(): ConnectionPool = pool
    fun followRedirects(): Boolean = followRedirects
    fun retryOnConnectionFailure(): Boolean = retryOnConnectionFailure
    fun newCall(request: Request): Call = Call(this, request)

    class Builder {
        internal val interceptors = mutableListOf<Interceptor>()
        internal var eventListenerFactory: EventListener.Factory? = null
        internal var heyCenter: HeyCenter? = null
        internal var followRedirects = true
        internal var retryOnConnectionFailure = true
        internal var readTimeoutMs = 10_000L
        internal var connectTimeoutMs = 10_000L
        internal var sslSocketFactory: SSLSocketFactory? = null
        internal var trustManager: X509TrustManager? = null
        internal var hostnameVerifier: HostnameVerifier? = null

        /** Runs on every attempt, after the retry step, in the order added. */
        fun addInterceptor(interceptor: Interceptor): Builder = apply { interceptors += interceptor }
        fun eventListenerFactory(factory: EventListener.Factory): Builder = apply { eventListenerFactory = factory }
        /** The centre the retry step and the DNS step use. */
        fun heyCenter(center: HeyCenter): Builder = apply { heyCenter = center }
        fun followRedirects(follow: Boolean): Builder = apply { followRedirects = follow }
        fun retryOnConnectionFailure(retry: Boolean): Builder = apply { retryOnConnectionFailure = retry }
        fun readTimeout(timeout: Long, unit: TimeUnit): Builder = apply { readTimeoutMs = unit.toMillis(timeout) }
        fun connectTimeout(timeout: Long, unit: TimeUnit): Builder = apply { connectTimeoutMs = unit.toMillis(timeout) }
        fun sslSocketFactory(factory: SSLSocketFactory, trustManager: X509TrustManager): Builder =
            apply { sslSocketFactory = factory; this.trustManager = trustManager }
        fun hostnameVerifier(verifier: HostnameVerifier): Builder = apply { hostnameVerifier = verifier }
        fun build(): OkHttpClient = OkHttpClient(this)
    }
}
