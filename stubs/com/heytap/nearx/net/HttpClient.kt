// Stand-in for the network library's HTTP client interface.
package com.heytap.nearx.net

interface HttpClient {
    /** Throws IOException (or TimeoutException) when no answer arrives. */
    fun execute(request: HttpRequest): HttpResponse
}
