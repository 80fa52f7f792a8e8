/*
 * Logs the url, ip and success flag through the core's logger, then passes the result to the
 * listener when one is set.
 */
package dns.allnet

import app.httpdns.core.DnsResult

/** Hands one result to the listener. */
class ResultReporter(
    private val core: AllnetHttpDnsCore,
    private val listener: DnsResultListener?,
    private val url: String,
    private val ip: String,
    private val result: DnsResult
) : Runnable {
    override fun run() {
        core.deviceResource.logger.d("ResultReporter", "$url $ip success:${result.success}")
        listener?.onResult(url, ip, result)
    }
}
