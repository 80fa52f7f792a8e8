package app.httpdns.common.model

/** Where a stored IP came from: HttpDns (DN units) or all-network DNS. */
enum class CacheType(val value: Int) {
    /**
     * These values are stored in ip_info.type and queried by, so they must not change.
     */
    TYPE_HTTP(1),
    TYPE_HTTP_ALLNET(2)
}
