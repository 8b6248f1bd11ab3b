package com.heytap.httpdns.serverHost

/**
 * A GET to [path] on the DNS servers. The parser turns each answer (null after an I/O error) into a
 * result and the checker says whether it will do. With [tryAllHosts], a result that will not do
 * sends the request on to the next server; otherwise only the first server is asked.
 */
class DnsServerRequest<T>(val path: String, val tryAllHosts: Boolean) {
    /**
     * LinkedHashMap keeps the query in insertion order; adding a name again overwrites its value.
     */
    internal val params = LinkedHashMap<String, String>()
    /**
     * The default accepts any result, so the first non-null parse wins.
     */
    internal var checker: (T) -> Boolean = { true }
        private set
    /**
     * With no parser, every server is skipped and sendRequest returns null.
     */
    internal var parser: ((ServerResponse?) -> T)? = null
        private set

    fun setResultChecker(checker: (T) -> Boolean) {
        this.checker = checker
    }

    fun setParser(parser: (ServerResponse?) -> T): DnsServerRequest<T> {
        this.parser = parser
        return this
    }

    fun addParam(name: String, value: String) {
        params[name] = value
    }
}

/**
 * A DNS server's answer; message is the HTTP status text.
 */
class ServerResponse(val code: Int, val body: String?, val message: String?) {
    /**
     * Any 2xx code counts; redirects and errors do not.
     */
    val isSuccess: Boolean
        get() = code in 200..299
}
