// Stand-in for the network library's HTTP response.
package com.heytap.nearx.net

class HttpResponse(
    private val code: Int,
    private val message: String?,
    private val headers: Map<String, String>,
    private val body: ByteArray?
) {
    fun code(): Int = code

    fun message(): String? = message

    fun headers(): Map<String, String> = headers

    fun body(): ByteArray? = body

    fun isSuccess(): Boolean = code in 200..299
}
