package dns.allnet

import app.httpdns.core.DnsResult

/** Hears how a connection to an all-network DNS address went. */
fun interface DnsResultListener {
    /**
     * A fun interface, so a Kotlin lambda can serve as the listener.
     */
    fun onResult(url: String, ip: String, result: DnsResult)
}
