// Stand-in for the network stack's per-request options, carried as a request tag; NONE uses the client's setting.
package com.heytap.common.bean

class RequestParams(
    private val followRedirects: TriState = TriState.NONE,
    private val followSslRedirects: TriState = TriState.NONE,
    private val retryOnConnectionFailure: TriState = TriState.NONE
) {
    /** How often a retry of one kind was used; the same object on every call. */
    class RetryRecord {
        @Volatile
        var count: Int = 0
    }

    private val dnsRetry = RetryRecord()
    private val ipRetry = RetryRecord()

    @Volatile
    private var errorCode: Int? = null

    fun followRedirects(): TriState = followRedirects
    fun followSslRedirects(): TriState = followSslRedirects
    fun retryOnConnectionFailure(): TriState = retryOnConnectionFailure
    fun dnsRetryRecord(): RetryRecord? = dnsRetry
    fun ipRetryRecord(): RetryRecord? = ipRetry
    fun errorCode(): Int? = errorCode

    /** Set by the client's retry step to the code that caused the follow-up (399), else null. */
    fun setErrorCode(code: Int?) {
        errorCode = code
    }
}
