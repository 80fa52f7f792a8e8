package com.heytap.httpdns.serverHost

/**
 * One GET to the HttpDns server: [path], its params, how its body is checked and parsed. With
 * [commonParams] the fetcher adds the app id, region and carrier.
 */
class RequestBuilder<T>(val path: String, val commonParams: Boolean) {
    val params = linkedMapOf<String, String>()
    /**
     * By default any body passes, so only unreachable or non-200 requests fail the check.
     */
    var checker: (String?) -> Boolean = { it != null }
        private set
    /**
     * Without a parser the fetcher returns null even for a good body.
     */
    var parser: ((String) -> T?)? = null
        private set

    fun setResponseChecker(checker: (String?) -> Boolean) = apply { this.checker = checker }

    fun setParser(parser: (String) -> T?) = apply { this.parser = parser }

    /**
     * A repeated key keeps its first position and takes the last value.
     */
    fun addParam(key: String, value: String) = apply { params[key] = value }
}
