package app.httpdns.core

/** How a connection to an all-network DNS address went. */
class DnsResult {
    var httpDns = false
    /**
     * All fields start false or empty until the outcome is set.
     */
    var success = false
    var errorMessage = ""
}
