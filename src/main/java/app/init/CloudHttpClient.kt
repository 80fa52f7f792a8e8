/*
 * Sends each cloud config request over HttpURLConnection, with headers from the HeyCenter plus the
 * caller's, as a POST when there is a body, reading the whole response into memory.
 */
package app.init

import com.heytap.nearx.taphttp.core.HeyCenter
import sdk.core.cloud.http.HttpClient
import sdk.core.cloud.http.HttpResponse
import java.net.HttpURLConnection
import java.net.URL

/** The cloud config client's HTTP, sent with the headers that the host adds to each request. */
class CloudHttpClient(private val heyCenter: HeyCenter) : HttpClient {
    override fun request(url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        // In the map sum the caller's headers come last, so they win over the center's on a shared
        // name.
        try {
            (heyCenter.requestHeaders(url) + headers).forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // Codes of 400 and up are read from the error stream; a null stream gives an empty
            // body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return HttpResponse(code, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }
}
