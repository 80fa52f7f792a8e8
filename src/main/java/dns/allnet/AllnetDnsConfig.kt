package dns.allnet

/** All-network DNS settings: its switch, region and app credentials, and who hears of results. */
class AllnetDnsConfig(
    val enable: Boolean,
    val region: String = "",
    val appId: String = "",
    val appSecret: String = "",
    val listener: DnsResultListener? = null
) {
    /**
     * Mirrors enable; the other settings default to empty strings or no listener.
     */
    fun isEnabled() = enable
}
