package com.heytap.httpdns.serverHost

/** The HttpDns server: its address comes from the system property [ADDRESS_PROPERTY], e.g. "http://host:port". */
object ServerHost {
    const val ADDRESS_PROPERTY = "httpdns.server"

    /**
     * Read on every call, so a changed property applies to the next request; unset gives an empty
     * string.
     */
    fun address(): String = System.getProperty(ADDRESS_PROPERTY, "")

    enum class ServerHostConfig(private val path: String) {
        WHITE_LIST("/v1/whitelist"),
        DN_UNIT("/v1/dnunit"),
        ALLNET_DNS("/v1/allnet");

        fun path() = path
    }
}
