// Stand-in for the client fork's call: one OkHttp call, tagged with this object so the hooks can find it.
package com.heytap.nearx.okhttp3

import com.heytap.nearx.tap.CallExtensions
import java.io.IOException

class Call internal constructor(client: OkHttpClient, private val request: Request) {
    init {
        CallExtensions.attach(this)
    }

    private val real: okhttp3.Call = client.delegate.newCall(request.delegate.newBuilder().tag(Call::class.java, this).build())

    fun request(): Request = request

    @Throws(IOException::class)
    fun execute(): Response = Response(real.execute())
}
