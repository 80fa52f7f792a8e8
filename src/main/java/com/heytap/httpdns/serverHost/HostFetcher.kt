/*
 * Builds a GET URL from the server address, the builder's path and its params, and reads the body
 * only from a 200 answer. It records the call's outcome and duration in the trace store when one
 * is given. The builder's checker then decides whether the body is parsed. An error thrown by the
 * connection or by the parser is logged and yields null.
 */
package com.heytap.httpdns.serverHost

import app.httpdns.common.util.TimeUtils
import app.httpdns.core.DnsDatabase
import app.trace.TraceStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Sends requests to the HttpDns server and records each in the trace store. */
class HostFetcher(
    private val env: DnsDatabase.EnvConfig,
    private val httpDnsConfig: DnsDatabase.HttpDnsConfig?,
    private val deviceResource: DnsDatabase.DeviceResource,
    private val traceStore: TraceStore?
) {
    /** The parsed body, or null when the server can't be reached or the answer fails its check. */
    fun <T> request(builder: RequestBuilder<T>): T? {
        val params = LinkedHashMap(builder.params)
        // Common params are added after the builder's own and overwrite any of the same name.
        if (builder.commonParams) {
            params["appId"] = httpDnsConfig?.appId().orEmpty()
            params["region"] = env.region
            params["carrier"] = deviceResource.deviceInfo.carrierName()
        }
        // Only the values are URL-encoded; keys go in as they stand.
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val url = ServerHost.address() + builder.path + "?" + query
        val start = TimeUtils.currentTime()
        val body = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 5000
            try {
                if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            deviceResource.logger.w("HostFetcher", "request $url failed: $e")
            null
        }
        // The trace counts a call as successful when a body was read, before the checker sees it.
        traceStore?.record(url, body != null, TimeUtils.currentTime() - start)
        if (!builder.checker(body)) {
            return null
        }
        return try {
            builder.parser?.invoke(body!!)
        } catch (e: Exception) {
            deviceResource.logger.w("HostFetcher", "bad answer from $url: $e")
            null
        }
    }
}
