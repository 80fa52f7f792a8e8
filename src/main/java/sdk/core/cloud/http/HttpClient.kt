package sdk.core.cloud.http

/** Sends one HTTP request: a GET, or a POST of [body] when it is given. */
fun interface HttpClient {
    fun request(url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse
}

/**
 * Keeps the status code and the whole body as bytes, with no headers.
 */
class HttpResponse(val code: Int, val body: ByteArray)
