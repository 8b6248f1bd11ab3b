// Stand-in for the network library's cloud config HTTP client: a GET over HttpURLConnection.
package com.heytap.nearx.net

import java.net.HttpURLConnection
import java.net.URL

open class CloudHttpClient : HttpClient {
    override fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url()).openConnection() as HttpURLConnection
        try {
            request.headers().forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (request.connectTimeout >= 0) connection.connectTimeout = request.connectTimeout
            if (request.readTimeout >= 0) connection.readTimeout = request.readTimeout
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { it.readBytes() }
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
            return HttpResponse(code, connection.responseMessage, headers, body)
        } finally {
            connection.disconnect()
        }
    }
}
